/*
 * Message keys of advanced/messages/network.yml; each constant's name is the key as written in the
 * file.
 */
package io.github.garmerio.rtp.api.configuration.enums;

public enum NetworkMessages {
    queued,
    transferring,
    serverUnavailable,
    queueCancelled
}
