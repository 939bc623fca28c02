/*
 * Outcome of one schematic paste attempt; PASTED is the only success.
 */
package io.github.garmerio.rtp.api.schematic;

public enum PasteResult {
    PASTED,
    SKIPPED_CLAIM,
    SKIPPED_UNSUPPORTED,
    MISSING_SOURCE,
    DECODE_ERROR,
    PASTE_ERROR;

    /**
     * Skipped and error outcomes all return false here.
     */
    public boolean placed() {
        return this == PASTED;
    }
}
