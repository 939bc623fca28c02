/*
 * Message keys of advanced/messages/commands.yml; each constant's name is the key as written in the
 * file.
 */
package io.github.garmerio.rtp.api.configuration.enums;

public enum CommandMessages {
    noPermission,
    unknownCommand,
    badArgument,
    playerOnly,
    reloaded
}
