/*
 * Whoever issues a command (a player or the console): identity, permissions, messages, and the
 * cooldown and delay (milliseconds) that apply to it. isSelfContained tells whether the object
 * answers from its own data without the live server; toPureData returns such a copy (by default
 * the object itself).
 */
package io.github.garmerio.rtp.api.entity;

import io.github.garmerio.rtp.api.annotations.PublicApi;

import java.util.Set;
import java.util.UUID;

/** Command sender. */
@PublicApi
public interface RTPCommandSender {
    UUID uuid();

    String name();

    boolean hasPermission(String permission);

    /** Granted permissions, lower-cased. */
    Set<String> getEffectivePermissions();

    void sendMessage(String message);

    /** Cooldown between teleports, in milliseconds. */
    long cooldown();

    /** Delay before a teleport, in milliseconds. */
    long delay();

    /** Runs a command as this sender, with placeholders filled for {@code player}. */
    void performCommand(RTPPlayer player, String command);

    /** The platform's own sender object, or null when it is gone. */
    Object getLiveSender();

    default boolean isSelfContained() {
        return false;
    }

    default RTPCommandSender toPureData() {
        return this;
    }

    RTPCommandSender clone();
}
