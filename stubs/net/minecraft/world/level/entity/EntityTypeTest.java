// Stand-in for Minecraft's EntityTypeTest (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.level.entity;

/** Picks the values of one class out of a wider type (used to filter a level's entities). */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return value -> type.isInstance(value) ? type.cast(value) : null;
    }

    /** The value as T, or null when it is not one. */
    T tryCast(B value);
}
