// Stand-in for Minecraft's ArmorStandItem (host stand-in, stubs/): an item that makes an entity when used (ArgonMod tests its type).
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    public ArmorStandItem(Properties properties) {
        super(properties);
    }
}
