/*
 * Runs the effect groups of definitions/effects on a player at the stage each names in "when".
 * A group applies when the player has its permission (if it names one) and is listed in its
 * players (by name or id, if it lists any); its effects are those of the groups it inherits, in
 * order, then its own, each token "TYPE.arguments" built through EffectFactory and run with the
 * player's live platform object as the target. The groups are read once per active configuration.
 * Mock players (self-contained) get no effects, and a failing effect is logged and skipped.
 */
package io.github.garmerio.rtp.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.effectsapi.common.EffectsGroupKeys;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class EffectGroups {
    static final String DIRECTORY = "definitions/effects";

    private record Group(EffectStage stage, String permission, List<String> players, List<String> inherit,
                         List<String> effects) {
    }

    private static volatile Configs loadedFor;
    private static volatile Map<String, Group> groups = Map.of();

    private EffectGroups() {
    }

    /** Runs every group of this stage that applies to the player. */
    public static void run(EffectStage stage, RTPPlayer player) {
        if (player == null || player.isSelfContained()) return;
        Map<String, Group> all = groups();
        for (Group group : all.values()) {
            if (group.stage() != stage || !appliesTo(group, player)) continue;
            List<String> nodes = new ArrayList<>();
            collect(group, all, Collections.newSetFromMap(new IdentityHashMap<>()), nodes);
            Object target = player.getLiveSender() != null ? player.getLiveSender() : player.uuid();
            for (Effect<?> effect : EffectFactory.buildEffects("effects", nodes)) {
                try {
                    effect.setTarget(target);
                    effect.run();
                } catch (RuntimeException e) {
                    RTPRuntime.log(Level.WARNING, "[RTP] effect " + effect.toPermission() + " failed at " + stage.token(), e);
                }
            }
        }
    }

    private static boolean appliesTo(Group group, RTPPlayer player) {
        if (group.permission() != null && !player.hasPermission(group.permission())) return false;
        if (group.players().isEmpty()) return true;
        for (String listed : group.players()) {
            if (listed.equalsIgnoreCase(player.name()) || listed.equalsIgnoreCase(player.uuid().toString())) return true;
        }
        return false;
    }

    /** The inherited groups' effect nodes (depth first, each group once), then the group's own. */
    private static void collect(Group group, Map<String, Group> all, Set<Group> seen, List<String> nodes) {
        if (!seen.add(group)) return;
        for (String parent : group.inherit()) {
            Group inherited = all.get(parent.trim().toLowerCase(Locale.ROOT));
            if (inherited != null) collect(inherited, all, seen, nodes);
        }
        for (String token : group.effects()) nodes.add("effects." + token.trim());
    }

    private static Map<String, Group> groups() {
        Configs configs = ActiveConfigs.get();
        if (configs == null) return Map.of();
        if (loadedFor != configs) {
            groups = load(new File(configs.pluginDirectory, DIRECTORY));
            loadedFor = configs;
        }
        return groups;
    }

    private static Map<String, Group> load(File directory) {
        Map<String, Group> out = new LinkedHashMap<>();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return out;
        Arrays.sort(files);
        for (File file : files) {
            try {
                RtpYamlConfig yaml = RtpYamlConfig.load(file);
                EffectStage stage = EffectStage.fromToken(String.valueOf(yaml.get(EffectsGroupKeys.when.name()))).orElse(null);
                Object permission = yaml.get(EffectsGroupKeys.permission.name());
                String stem = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                out.putIfAbsent(stem, new Group(stage, permission == null ? null : permission.toString(),
                        strings(yaml.get(EffectsGroupKeys.players.name())), strings(yaml.get(EffectsGroupKeys.inherit.name())),
                        strings(yaml.get(EffectsGroupKeys.effects.name()))));
            } catch (IOException | RuntimeException e) {
                RTPRuntime.log(Level.WARNING, "[RTP] effect group " + file + " unreadable: " + e.getMessage());
            }
        }
        return out;
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) if (item != null && !item.toString().isBlank()) out.add(item.toString());
        }
        return out;
    }
}
