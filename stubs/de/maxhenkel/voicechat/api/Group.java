// Stand-in for Simple Voice Chat's Group (host stand-in, stubs/): only what ArgonMod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    boolean hasPassword();
}
