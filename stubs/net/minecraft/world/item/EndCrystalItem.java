// Stand-in for Minecraft's EndCrystalItem (host stand-in, stubs/): an item that makes an entity when used (ArgonMod tests its type).
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) {
        super(properties);
    }
}
