// Stand-in for Minecraft's BossEvent: a boss bar's id, name, colour and progress.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected BossBarColor color;
    protected float progress = 1.0f;

    /**
     * The overlay argument is dropped in this stub; the game stores it and returns it from
     * getOverlay.
     */
    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public UUID getId() { return id; }
    public void setName(Component name) { this.name = name; }
    public void setColor(BossBarColor color) { this.color = color; }
    public void setProgress(float progress) { this.progress = progress; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
