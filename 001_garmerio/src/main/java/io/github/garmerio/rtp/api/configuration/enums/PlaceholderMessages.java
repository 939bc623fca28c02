/*
 * Message keys of advanced/messages/placeholders.yml; each constant's name is the key as written in the
 * file.
 */
package io.github.garmerio.rtp.api.configuration.enums;

public enum PlaceholderMessages {
    cooldownReady,
    cooldownRemaining,
    queueEmpty
}
