/*
 * Message keys of advanced/messages/player.yml; each constant's name is the key as written in the
 * file.
 */
package io.github.garmerio.rtp.api.configuration.enums;

public enum PlayerMessages {
    teleportDelay,
    teleportSuccess,
    teleportFailed,
    teleportCancelled,
    cooldown,
    notEnoughMoney,
    alreadyTeleporting
}
