// Stand-in for Simple Voice Chat's own ServerPlayer wrapper (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
