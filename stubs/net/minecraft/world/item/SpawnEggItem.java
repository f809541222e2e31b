// Stand-in for Minecraft's SpawnEggItem (host stand-in, stubs/): an item that makes an entity when used (ArgonMod tests its type).
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
