/*
 * A level handed to the version adapter; as gives it back typed, or null when it is not of that type.
 */
package io.github.garmerio.rtp.fabric.version;

import net.minecraft.class_3218;

/** Level handle. */
public record RTPLevelHandle(Object level) {
    public static RTPLevelHandle of(class_3218 level) {
        return new RTPLevelHandle(level);
    }

    public <T> T as(Class<T> type) {
        return type.isInstance(level) ? type.cast(level) : null;
    }
}
