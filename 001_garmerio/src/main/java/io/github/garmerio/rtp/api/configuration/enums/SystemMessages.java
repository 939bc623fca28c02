/*
 * Message keys of advanced/messages/system.yml; each constant's name is the key as written in the
 * file.
 */
package io.github.garmerio.rtp.api.configuration.enums;

public enum SystemMessages {
    prefix,
    configError,
    databaseError
}
