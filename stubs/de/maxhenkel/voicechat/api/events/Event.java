// Stand-in for Simple Voice Chat's Event (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    boolean cancel();
}
