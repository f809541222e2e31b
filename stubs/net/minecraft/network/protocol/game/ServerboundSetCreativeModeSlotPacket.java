// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.network.protocol.game;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, net.minecraft.world.item.ItemStack itemStack) {
}
