/*
 * Keys of a world file in definitions/worlds; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum WorldKeys {
    version,
    region,
    override
}
