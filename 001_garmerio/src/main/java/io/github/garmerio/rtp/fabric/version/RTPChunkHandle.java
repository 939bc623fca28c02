/*
 * A chunk the version adapter loaded; as gives it back typed, or null when it is not of that type.
 */
package io.github.garmerio.rtp.fabric.version;

/** Chunk handle. */
public record RTPChunkHandle(Object chunk) {
    public <T> T as(Class<T> type) {
        return type.isInstance(chunk) ? type.cast(chunk) : null;
    }
}
