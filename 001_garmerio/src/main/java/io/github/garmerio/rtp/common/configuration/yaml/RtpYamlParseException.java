/*
 * Thrown by the RTP YAML reader when a text does not parse. messageKey names the reason in a
 * stable form: rtpYaml.syntax.* for malformed text, rtpYaml.unsupported.* for valid YAML the
 * reader refuses (anchors, aliases, tags, complex keys, directives, several documents).
 */
package io.github.garmerio.rtp.common.configuration.yaml;

public class RtpYamlParseException extends RuntimeException {
    private final String messageKey;

    public RtpYamlParseException(String messageKey, int line, String message) {
        super("line " + line + ": " + message);
        this.messageKey = messageKey;
    }

    /** The stable reason key, e.g. {@code rtpYaml.unsupported.anchor}. */
    public String messageKey() {
        return messageKey;
    }
}
