/*
 * Intercepts creative-inventory slot packets before vanilla handling runs. On the server thread, a
 * negative slot number (a drop from the creative screen) is refused with an action-bar message
 * when drop blocking is on in config and StaffModes reports the player as in sandbox. Any other
 * slot change is passed to CreativeLog, and vanilla handling then continues.
 */
package fun.syrarel.argonmod.mixin;

import fun.syrarel.argonmod.core.CreativeLog;
import fun.syrarel.argonmod.core.ModConfig;
import fun.syrarel.argonmod.core.StaffModes;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Запрет выброса предметов в песочнице и лог креатив-инвентаря.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerMixin {

    /**
     * The player this connection serves, shadowed from the vanilla listener.
     */
    @Shadow public ServerPlayer player;

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void argonmod$creativeSlot(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        // Vanilla handling reschedules the packet onto the server thread and enters again there,
        // so returning here makes the checks and the log run once, on the server thread.
        if (!player.server.isSameThread()) return;

        if (packet.slotNum() < 0 && ModConfig.get().modes.blockDrop && StaffModes.sandbox(player)) {
            player.displayClientMessage(Component.literal("§cВ творческом режиме нельзя выбрасывать предметы."), true);
            // Cancelling skips vanilla handling, so the dropped item is never created.
            ci.cancel();
            return;
        }
        // Log errors are caught and only warned about, so a logging failure cannot stop the slot
        // update from reaching vanilla handling.
        try {
            CreativeLog.onCreativeSlot(player, packet.slotNum(), packet.itemStack());
        } catch (Throwable th) {
            LoggerFactory.getLogger("ArgonMod").warn("[ArgonMod] creative log error", th);
        }
    }
}
