/*
 * Keys of a region file in definitions/regions; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum RegionKeys {
    version,
    world,
    override,
    cooldown,
    delay,
    price,
    shape,
    vert,
    maxAttempts,
    cacheCap
}
