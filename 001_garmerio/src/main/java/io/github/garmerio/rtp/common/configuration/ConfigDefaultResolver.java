/*
 * Recognises the reference values of the config files: "@config", "@economy" or "@safety" stands
 * for the setting of the same name in that file. The test itself is ReferenceSettingCheck's.
 */
package io.github.garmerio.rtp.common.configuration;

import io.github.garmerio.rtp.common.bit.config.ReferenceSettingCheck;

public final class ConfigDefaultResolver {
    private ConfigDefaultResolver() {
    }

    /** Whether the value is an {@code @<file>} reference rather than a setting of its own. */
    public static boolean isReference(String value) {
        return ReferenceSettingCheck.isReference(value);
    }
}
