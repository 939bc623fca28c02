/*
 * Platform-neutral view of one online player, implemented once per platform. Effects call these
 * methods and the platform does the actual sound, particle, potion, title, note, firework, glide,
 * command, drop and kill work for that player.
 */
package io.github.garmerio.effectsapi.common.spi;

import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlayerHandle {
    @NotNull UUID uuid();

    @NotNull String name();

    /** Plays {@code sound} to this player only, offset from their position. */
    void playSound(Object sound, float volume, float pitch, double dx, double dy, double dz);

    void spawnParticle(Object particle, int count, double dx, double dy, double dz, double speed);

    void applyPotionEffect(Object potion, int duration, int amplifier, boolean ambient, boolean particles, boolean icon);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Plays a note-block note (0..24) with {@code instrument}. */
    void playNote(Object instrument, int noteId);

    /** Spawns fireworks at the player; keys are the upper-case FireworkEffect key names. */
    void spawnFirework(Map<String, Object> params);

    void setGliding(boolean gliding);

    /** Lifts the player by {@code relativeLift} (capped at {@code maxY}) and keeps them gliding. */
    void startGlide(int relativeLift, int maxY, int landingTimeoutTicks, boolean allowFireworks,
                    boolean placeOnShutdown, String platformMaterial);

    void performCommand(@NotNull String command);

    void dropInventory(@Nullable LocationHandle location);

    void dropExperience(@Nullable LocationHandle location);

    void kill();

    void kill(boolean setBed, @Nullable LocationHandle respawnLocation);
}
