// Stand-in for Minecraft's HangingEntityItem (host stand-in, stubs/): an item that makes an entity when used (ArgonMod tests its type).
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    public HangingEntityItem(Properties properties) {
        super(properties);
    }
}
