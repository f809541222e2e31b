// Stand-in for Minecraft's Enchantment (host stand-in, stubs/): only a type for enchantment holders; enchantments are known by id.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
    private Enchantment() {
    }
}
