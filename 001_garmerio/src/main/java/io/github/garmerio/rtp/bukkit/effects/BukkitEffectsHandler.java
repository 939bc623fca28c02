/*
 * Runs the effect groups of definitions/effects (one .yml file per group, named by its file) on
 * players at their stage. setupEffects reads the groups from the data folder: when (the stage),
 * permission (a node the player must have, optional), players (names or ids it is limited to;
 * all when empty), inherit (groups whose effects it adds, followed recursively, each group once)
 * and effects (TYPE.arg.arg tokens built by EffectFactory). fire builds and runs, on the player,
 * the effects of every group of that stage the player matches. Groups that fail to read are
 * logged and left out.
 */
package io.github.garmerio.rtp.bukkit.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.effectsapi.common.EffectsGroupKeys;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Effect groups of the Bukkit plug-in. */
public final class BukkitEffectsHandler {
    private record Group(EffectStage stage, String permission, List<String> players, List<String> inherit, List<String> effects) {
    }

    private static volatile Map<String, Group> groups = Map.of();

    private BukkitEffectsHandler() {
    }

    public static void setupEffects(JavaPlugin plugin) {
        Map<String, Group> read = new LinkedHashMap<>();
        File[] files = new File(plugin.getDataFolder(), "definitions/effects").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String name = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                try {
                    RtpYamlConfig yml = RtpYamlConfig.load(file);
                    EffectStage stage = EffectStage.fromToken(String.valueOf(yml.get(EffectsGroupKeys.when.name()))).orElse(null);
                    Object permission = yml.get(EffectsGroupKeys.permission.name());
                    read.put(name, new Group(stage, permission == null ? null : permission.toString(),
                            strings(yml.get(EffectsGroupKeys.players.name())), strings(yml.get(EffectsGroupKeys.inherit.name())),
                            strings(yml.get(EffectsGroupKeys.effects.name()))));
                } catch (Exception e) {
                    RTP.log(Level.WARNING, "[RTP] effect group " + file.getName() + " not read: " + e.getMessage());
                }
            }
        }
        groups = Map.copyOf(read);
        RTP.log(Level.FINE, "[RTP] effect groups loaded: " + read.keySet());
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Collection<?> c) for (Object o : c) if (o != null) out.add(o.toString());
        return out;
    }

    /** Runs the effects of every group of {@code stage} that applies to the player. */
    public static void fire(EffectStage stage, Player player) {
        if (player == null) return;
        for (Group group : groups.values()) {
            if (group.stage() != stage) continue;
            if (group.permission() != null && !player.hasPermission(group.permission())) continue;
            if (!group.players().isEmpty() && group.players().stream().noneMatch(p ->
                    p.equalsIgnoreCase(player.getName()) || p.equalsIgnoreCase(player.getUniqueId().toString()))) continue;
            List<String> nodes = new ArrayList<>();
            collect(group, nodes, new HashSet<>());
            for (Effect<?> effect : EffectFactory.buildEffects("effects", nodes)) {
                effect.setTarget(player);
                try {
                    effect.run();
                } catch (RuntimeException e) {
                    RTP.log(Level.WARNING, "[RTP] effect " + effect.toPermission() + " failed: " + e.getMessage());
                }
            }
        }
    }

    private static void collect(Group group, List<String> nodes, Set<Group> seen) {
        if (!seen.add(group)) return;
        for (String token : group.effects()) nodes.add("effects." + token);
        for (String parent : group.inherit()) {
            Group inherited = groups.get(parent.toLowerCase(Locale.ROOT));
            if (inherited != null) collect(inherited, nodes, seen);
        }
    }
}
