/*
 * Where a teleport request goes: a region by name, or (a null name) the region the player's world
 * uses.
 */
package io.github.garmerio.rtp.api;

import io.github.garmerio.rtp.api.annotations.PublicApi;

@PublicApi
public record RtpTarget(String region) {
    public static RtpTarget region(String name) {
        return new RtpTarget(name == null || name.isBlank() ? null : name);
    }
}
