// Stand-in for Minecraft's NbtAccounter (host stand-in, stubs/): only what ArgonMod calls (no size limit is enforced).
package net.minecraft.nbt;

public class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
