/*
 * Rejects logins from banned players by hooking the server's login check at its start. An active
 * UUID ban is looked up first, and an active IP ban for the connection's address is checked only
 * if that set no return value. A found punishment is turned into the disconnect screen by
 * Moderation.banScreen, and setting it cancels the normal check.
 */
package fun.syrarel.argonmod.mixin;

import com.mojang.authlib.GameProfile;

import fun.syrarel.argonmod.core.ModData;
import fun.syrarel.argonmod.core.Moderation;
import fun.syrarel.argonmod.core.Punishment;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Блокирует вход забаненных по UUID/IP: вернёт экран бана из canPlayerLogin. */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    @Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true)
    private void argonmod$checkBan(SocketAddress address, GameProfile profile,
                                   CallbackInfoReturnable<Component> cir) {
        // Without a profile id neither lookup can run, so the vanilla check goes ahead unchanged.
        if (profile == null || profile.getId() == null) return;
        ModData.active(profile.getId(), Punishment.Type.BAN)
                .ifPresent(p -> cir.setReturnValue(Moderation.banScreen(p)));
        // Once a UUID ban has set a screen, the IP lookup is skipped, so a player with both bans
        // sees the UUID one.
        if (cir.getReturnValue() == null) {
            String ip = Moderation.ipOf(address);
            // When ipOf gives null, no IP ban lookup happens and the login falls through to the
            // vanilla checks.
            if (ip != null) ModData.activeIpBan(ip).ifPresent(p -> cir.setReturnValue(Moderation.banScreen(p)));
        }
    }
}
