/*
 * Runs the effect groups of definitions/effects (one group per file, named by its lower-cased file
 * stem) on a player when a stage is reached. A group runs when its when: names that stage, the
 * player holds its permission: (if it names one) and its players: list, if given, names the player
 * (by name or id). Its effects are those of its inherit: groups (each group walked once, so a loop
 * is cut short), then its own tokens (TYPE.arguments), built by EffectFactory and run with the
 * live platform player as target; one failing effect does not stop the others. The files are read
 * once per active configuration. A platform calls run where its player reaches the stage.
 */
package io.github.garmerio.rtp.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.effectsapi.common.EffectsGroupKeys;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.yaml.YamlFileCache;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/** Effect groups run at a player's stages. */
public final class EffectGroups {
    private static final String PREFIX = "effect";
    private static volatile Configs readFor;
    private static volatile Map<String, ConfigParser<EffectsGroupKeys>> groups = Map.of();

    private EffectGroups() {
    }

    private static Map<String, ConfigParser<EffectsGroupKeys>> groups() {
        Configs configs = ActiveConfigs.get();
        if (configs == null) return Map.of();
        if (readFor != configs) {
            synchronized (EffectGroups.class) {
                if (readFor != configs) {
                    Map<String, ConfigParser<EffectsGroupKeys>> read = new LinkedHashMap<>();
                    YamlFileCache files = new YamlFileCache(new File(configs.pluginDirectory, "definitions/effects"));
                    for (String file : files.connect().keySet()) {
                        if (!file.endsWith(".yml")) continue;
                        read.put(file.substring(0, file.length() - 4).toLowerCase(Locale.ROOT),
                                new ConfigParser<>(EffectsGroupKeys.class, file, files));
                    }
                    groups = read;
                    readFor = configs;
                }
            }
        }
        return groups;
    }

    public static void run(EffectStage stage, RTPPlayer player) {
        if (player == null) return;
        Object target = player.getLiveSender();
        if (target == null) return;
        Map<String, ConfigParser<EffectsGroupKeys>> all = groups();
        for (ConfigParser<EffectsGroupKeys> group : all.values()) {
            if (!stage.token().equalsIgnoreCase(String.valueOf(group.getConfigValue(EffectsGroupKeys.when, "")).trim())) continue;
            Object permission = group.getConfigValue(EffectsGroupKeys.permission, null);
            if (permission != null && !player.hasPermission(permission.toString())) continue;
            List<String> players = strings(group.getConfigValue(EffectsGroupKeys.players, null));
            if (!players.isEmpty() && players.stream().noneMatch(p -> p.trim().equalsIgnoreCase(player.name())
                    || p.trim().equalsIgnoreCase(player.uuid().toString()))) continue;
            List<String> nodes = new ArrayList<>();
            collect(group, all, new HashSet<>(), nodes);
            for (Effect<?> effect : EffectFactory.buildEffects(PREFIX, nodes)) {
                try {
                    effect.setTarget(target);
                    effect.run();
                } catch (RuntimeException e) {
                    RTPRuntime.log(Level.WARNING, "[RTP] " + stage.token() + " effect failed for " + player.name(), e);
                }
            }
        }
    }

    private static void collect(ConfigParser<EffectsGroupKeys> group, Map<String, ConfigParser<EffectsGroupKeys>> all,
                                Set<ConfigParser<EffectsGroupKeys>> seen, List<String> nodes) {
        if (!seen.add(group)) return;
        for (String parent : strings(group.getConfigValue(EffectsGroupKeys.inherit, null))) {
            ConfigParser<EffectsGroupKeys> inherited = all.get(parent.trim().toLowerCase(Locale.ROOT));
            if (inherited != null) collect(inherited, all, seen, nodes);
        }
        for (String token : strings(group.getConfigValue(EffectsGroupKeys.effects, null))) nodes.add(PREFIX + "." + token.trim());
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }
}
