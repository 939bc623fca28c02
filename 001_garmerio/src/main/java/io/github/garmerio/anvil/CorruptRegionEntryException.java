/*
 * Checked IOException subtype for malformed region data; the Zstd binding in this package also
 * uses it to wrap any decompressor failure.
 */
package io.github.garmerio.anvil;

import java.io.IOException;

/**
 * Signals that a region file's data is structurally invalid. Distinct from
 * {@link UnsupportedAnvilFormatException}, which signals that the data uses a feature
 * that is not supported.
 */
public class CorruptRegionEntryException extends IOException {
    private static final long serialVersionUID = 1L;

    public CorruptRegionEntryException(String message) {
        super(message);
    }
}
