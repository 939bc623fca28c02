/*
 * Keys of advanced/logging.yml; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum LoggingKeys {
    version,
    level
}
