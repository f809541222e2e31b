// Stand-in for Minecraft's BossEvent (host stand-in, stubs/): only what ArgonMod calls.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar: name, progress (0..1), colour and overlay. */
public abstract class BossEvent {
    protected final UUID id;
    protected Component name;
    protected float progress;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
        this.progress = 1.0F;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public void setOverlay(BossBarOverlay overlay) {
        this.overlay = overlay;
    }

    public enum BossBarColor {
        BLUE, RED, GREEN, YELLOW, PURPLE
    }

    public enum BossBarOverlay {
        PROGRESS, NOTCHED_20
    }
}
