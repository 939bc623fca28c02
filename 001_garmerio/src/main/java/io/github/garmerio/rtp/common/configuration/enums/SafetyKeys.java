/*
 * Keys of safety.yml; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum SafetyKeys {
    version,
    anvilPrefilterEnabled,
    staleChunkRetryLimit
}
