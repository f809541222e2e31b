// Stand-in for Minecraft's MinecartItem (host stand-in, stubs/): an item that makes an entity when used (ArgonMod tests its type).
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
