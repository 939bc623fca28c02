/*
 * The region= parameter: offers the names of the regions defined in the active configuration, one
 * per file definitions/regions/<name>.yml of the data folder. What is accepted is left to the given
 * check; with no active configuration nothing is offered.
 */
package io.github.garmerio.rtp.common.commands.parameters;

import io.github.garmerio.commandsapi.common.CommandParameter;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiPredicate;

public class RegionParameter extends CommandParameter {
    public RegionParameter(String permission, String description, BiPredicate<UUID, String> validator) {
        super(permission, description, validator);
    }

    @Override
    public Set<String> values() {
        Configs configs = ActiveConfigs.get();
        Set<String> names = new TreeSet<>();
        if (configs == null || configs.pluginDirectory == null) return names;
        File[] files = new File(configs.pluginDirectory, "definitions/regions").listFiles();
        if (files == null) return names;
        for (File file : files) {
            String fileName = file.getName();
            if (file.isFile() && fileName.toLowerCase(Locale.ROOT).endsWith(".yml") && !fileName.startsWith(".")) {
                names.add(fileName.substring(0, fileName.length() - 4));
            }
        }
        return names;
    }
}
