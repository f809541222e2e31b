// Stand-in for Simple Voice Chat's own ServerLevel wrapper (host stand-in, stubs/): only the type ArgonMod passes on.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
}
