/*
 * Platform-neutral view of one world position, implemented once per platform. Block coordinates
 * are floored; the double coordinates are exact. Location effects are heard or seen by everyone
 * near the point.
 */
package io.github.garmerio.effectsapi.common.spi;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface LocationHandle {
    int x();

    int y();

    int z();

    double doubleX();

    double doubleY();

    double doubleZ();

    @NotNull String worldName();

    /** The platform's own location object behind this handle. */
    @NotNull Object platformLocation();

    void playSound(Object sound, float volume, float pitch);

    void spawnParticle(Object particle, int count, double dx, double dy, double dz, double speed);

    void spawnFirework(Map<String, Object> params);

    void playNote(Object instrument, int noteId);
}
