// Stand-in for Minecraft's DamageSource (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Vanilla keys a source by a DamageType holder; the stand-in keeps the type's message id directly.
public class DamageSource {
    private final String msgId;
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(msgId, directEntity, causingEntity, false);
    }

    // The sources the host makes (vanilla's DamageSources).
    public static DamageSource generic() { return new DamageSource("generic", null, null); }
    public static DamageSource genericKill() { return new DamageSource("genericKill", null, null, true); }
    public static DamageSource playerAttack(Player attacker) { return new DamageSource("player", attacker, attacker); }

    public String getMsgId() { return msgId; }

    // The entity responsible (the shooter for a projectile).
    @Nullable
    public Entity getEntity() { return causingEntity; }

    /**
     * A fixed constructor flag; vanilla reads this from the damage type's tags instead.
     */
    public boolean bypassesInvulnerability() { return bypassesInvulnerability; }

    // English text of vanilla's death.attack.<msgId> messages.
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getName().getString();
        Entity by = causingEntity != null ? causingEntity : directEntity;
        if (by != null) {
            String killer = by.getName().getString();
            // Gives literal English text for a few message ids, where vanilla returns a
            // translatable death.attack.<msgId> component with the names as arguments; any id not
            // listed here falls back to a generic sentence.
            return Component.literal(switch (msgId) {
                case "player", "mob" -> name + " was slain by " + killer;
                case "arrow" -> name + " was shot by " + killer;
                default -> name + " died because of " + killer;
            });
        }
        return Component.literal(switch (msgId) {
            case "genericKill" -> name + " was killed";
            case "fall" -> name + " hit the ground too hard";
            case "outOfWorld" -> name + " fell out of the world";
            case "lava" -> name + " tried to swim in lava";
            case "drown" -> name + " drowned";
            default -> name + " died";
        });
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
