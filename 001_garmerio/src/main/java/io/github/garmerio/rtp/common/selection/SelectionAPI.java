/*
 * The regions of the running core and the way a player is mapped to one. permRegionLookup holds
 * the regions written in definitions/regions (by file name without ".yml"), tempRegions the ones
 * made at run time. A player's region comes from the file of its world in definitions/worlds
 * ("region"; a player without rtp.world.<world> uses the "override" world's region instead), else
 * the first region of that world, else "default"; a player without rtp.region.<name> is sent to
 * that region's "override". The default budget supplier gives the nanoseconds a background pass
 * may spend.
 */
package io.github.garmerio.rtp.common.selection;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.enums.RegionKeys;
import io.github.garmerio.rtp.common.configuration.enums.WorldKeys;
import io.github.garmerio.rtp.common.configuration.yaml.YamlFileCache;
import io.github.garmerio.rtp.common.selection.region.Region;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public class SelectionAPI {
    private static volatile LongSupplier defaultBudgetSupplier = () -> TimeUnit.MILLISECONDS.toNanos(25);

    public final Map<String, Region> permRegionLookup = new ConcurrentHashMap<>();
    public final Map<String, Region> tempRegions = new ConcurrentHashMap<>();
    /** World name (lower case) to {region, override world} of its world file. */
    private final Map<String, String[]> worlds = new ConcurrentHashMap<>();

    public static void setDefaultBudgetSupplier(LongSupplier supplier) {
        if (supplier != null) defaultBudgetSupplier = supplier;
    }

    /** Nanoseconds a background pass may spend. */
    public static long defaultBudgetNanos() {
        return defaultBudgetSupplier.getAsLong();
    }

    /** Reads the region and world files under the configuration's folder. */
    public static SelectionAPI load(Configs configs) {
        SelectionAPI selection = new SelectionAPI();
        YamlFileCache regions = new YamlFileCache(new File(configs.pluginDirectory, "definitions/regions"));
        for (String file : regions.connect().keySet()) {
            if (!file.endsWith(".yml")) continue;
            String name = file.substring(0, file.length() - 4);
            selection.permRegionLookup.put(name, Region.fromConfig(name, new ConfigParser<>(RegionKeys.class, file, regions), configs));
        }
        YamlFileCache worldFiles = new YamlFileCache(new File(configs.pluginDirectory, "definitions/worlds"));
        for (String file : worldFiles.connect().keySet()) {
            if (!file.endsWith(".yml")) continue;
            String world = file.substring(0, file.length() - 4);
            ConfigParser<WorldKeys> parser = new ConfigParser<>(WorldKeys.class, file, worldFiles);
            Object region = parser.getConfigValue(WorldKeys.region, null);
            Object override = parser.getConfigValue(WorldKeys.override, null);
            selection.worlds.put(world.toLowerCase(Locale.ROOT), new String[]{
                    region == null ? null : String.valueOf(region), override == null ? null : String.valueOf(override)});
        }
        return selection;
    }

    /** The region of that name (a permanent one first), or null. */
    public Region getRegion(String name) {
        if (name == null) return null;
        Region region = permRegionLookup.get(name);
        if (region == null) region = tempRegions.get(name);
        if (region != null) return region;
        for (Region r : permRegionLookup.values()) if (r.name.equalsIgnoreCase(name)) return r;
        for (Region r : tempRegions.values()) if (r.name.equalsIgnoreCase(name)) return r;
        return null;
    }

    /** The region a player without a named target is sent to; null when there is none. */
    public Region getRegion(RTPPlayer player) {
        if (player == null) return getRegion("default");
        RTPLocation location = player.getLocation();
        String worldName = location == null || location.world() == null ? null : location.world().name();
        String[] world = worldName == null ? null : worlds.get(worldName.toLowerCase(Locale.ROOT));
        if (world != null && world[1] != null && !world[1].equalsIgnoreCase(worldName)
                && !player.hasPermission("rtp.world." + worldName)) {
            String[] other = worlds.get(world[1].toLowerCase(Locale.ROOT));
            worldName = world[1];
            world = other;
        }
        Region region = world == null ? null : getRegion(world[0]);
        if (region == null && worldName != null) {
            String w = worldName;
            region = permRegionLookup.values().stream().filter(r -> w.equalsIgnoreCase(r.worldName())).findFirst().orElse(null);
        }
        if (region == null) region = getRegion("default");
        if (region == null || player.hasPermission("rtp.region." + region.name)) return region;
        Region override = getRegion(region.overrideName());
        return override == null ? region : override;
    }

    /** Lets go of every region's held landings. */
    public void clear() {
        permRegionLookup.values().forEach(r -> r.queueManager.clear());
        tempRegions.values().forEach(r -> r.queueManager.clear());
    }
}
