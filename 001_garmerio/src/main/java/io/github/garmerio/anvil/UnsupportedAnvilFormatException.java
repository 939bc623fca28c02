/*
 * Checked IOException subtype for region data that is well formed but uses a feature this code
 * cannot decode, such as an external or custom chunk compression, or a Zstandard payload when no
 * Zstandard runtime is present.
 */
package io.github.garmerio.anvil;

import java.io.IOException;

/**
 * Signals that region data uses an unsupported feature. Distinct from
 * {@link CorruptRegionEntryException}, which signals structurally invalid data.
 */
public class UnsupportedAnvilFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public UnsupportedAnvilFormatException(String message) {
        super(message);
    }
}
