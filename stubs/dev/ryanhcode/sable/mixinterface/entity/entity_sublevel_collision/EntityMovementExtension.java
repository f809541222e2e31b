// Stand-in for Sable's mixin interface on entities (host stand-in, stubs/): only what ArgonMod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.SubLevel;

public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();
}
