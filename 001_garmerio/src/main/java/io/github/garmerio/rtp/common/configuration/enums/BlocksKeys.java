/*
 * Keys of advanced/blocks.yml; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum BlocksKeys {
    version,
    unsafeBlocks
}
