// Stand-in host data (not the game's): the ids the Minecraft stand-in registers (blocks, items,
// sounds, particles, mob effects, biomes) and how each block behaves (air, fluid, plant, leaves,
// solid). A modest vanilla subset, enough for worlds, commands and effects from config.
package stubs.mc;

import java.util.List;
import java.util.Set;

/**
 * Block kinds, replaceability, full cubes and stack sizes come from name rules on the id alone
 * rather than from the game's block and item properties, so ids outside these lists still get an
 * answer here.
 */
public final class Vanilla {
    private Vanilla() { }

    public enum Kind { AIR, FLUID, PLANT, LEAVES, SOLID }

    public static final List<String> BLOCKS = List.of(
            "air", "cave_air", "void_air", "stone", "granite", "diorite", "andesite", "deepslate", "tuff", "bedrock",
            "dirt", "coarse_dirt", "grass_block", "podzol", "mycelium", "mud", "sand", "red_sand", "sandstone",
            "red_sandstone", "gravel", "clay", "terracotta", "water", "lava", "ice", "packed_ice", "blue_ice", "snow",
            "snow_block", "powder_snow", "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log",
            "dark_oak_log", "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves",
            "dark_oak_leaves", "azalea_leaves", "oak_planks", "spruce_planks", "birch_planks", "cobblestone",
            "mossy_cobblestone", "stone_bricks", "bricks", "glass", "glass_pane", "oak_sapling", "spruce_sapling",
            "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling",
            "mangrove_propagule", "azalea", "flowering_azalea", "short_grass", "tall_grass", "fern", "large_fern",
            "dandelion", "poppy", "dead_bush", "cactus", "sugar_cane", "seagrass", "tall_seagrass", "kelp",
            "kelp_plant", "vine", "lily_pad", "netherrack", "soul_sand", "soul_soil", "basalt", "blackstone",
            "glowstone", "magma_block", "nether_bricks", "crimson_nylium", "warped_nylium", "end_stone",
            "end_stone_bricks", "obsidian", "crying_obsidian", "coal_ore", "iron_ore", "gold_ore", "diamond_ore",
            "torch", "oak_stairs", "stone_stairs", "oak_slab", "stone_slab", "oak_fence", "chest", "crafting_table",
            "furnace", "white_wool", "red_bed", "white_bed", "oak_door", "beacon", "moss_block", "hay_block");

    private static final Set<String> PLANTS = Set.of("short_grass", "tall_grass", "fern", "large_fern", "dandelion",
            "poppy", "dead_bush", "sugar_cane", "seagrass", "tall_seagrass", "kelp", "kelp_plant", "vine", "snow",
            "torch", "lily_pad", "azalea", "flowering_azalea", "mangrove_propagule");
    private static final Set<String> REPLACEABLE = Set.of("short_grass", "tall_grass", "fern", "large_fern",
            "dead_bush", "seagrass", "tall_seagrass", "vine", "snow");

    public static Kind kind(String path) {
        if (path.equals("air") || path.equals("cave_air") || path.equals("void_air")) return Kind.AIR;
        if (path.equals("water") || path.equals("lava")) return Kind.FLUID;
        if (path.endsWith("_leaves")) return Kind.LEAVES;
        if (PLANTS.contains(path) || path.endsWith("_sapling")) return Kind.PLANT;
        return Kind.SOLID;
    }

    /**
     * Snow counts as replaceable at any depth, whereas in the game only a single snow layer gives
     * way to a placed block.
     */
    public static boolean replaceable(String path) {
        Kind kind = kind(path);
        return kind == Kind.AIR || kind == Kind.FLUID || REPLACEABLE.contains(path);
    }

    /** A full opaque cube (suffocates an entity inside it). */
    public static boolean fullCube(String path) {
        return kind(path) == Kind.SOLID && !(path.contains("glass") || path.contains("slab") || path.contains("stairs")
                || path.contains("fence") || path.contains("bed") || path.contains("door") || path.equals("chest")
                || path.equals("cactus") || path.equals("beacon"));
    }

    public static final List<String> ITEMS = List.of(
            "bone_meal", "diamond", "emerald", "iron_ingot", "gold_ingot", "stick", "apple", "bread", "cooked_beef",
            "diamond_sword", "iron_sword", "diamond_pickaxe", "iron_pickaxe", "bow", "arrow", "compass", "clock",
            "map", "filled_map", "paper", "book", "writable_book", "written_book", "firework_rocket", "firework_star",
            "ender_pearl", "elytra", "bucket", "water_bucket", "lava_bucket", "shield", "totem_of_undying",
            "experience_bottle", "name_tag", "lead", "saddle", "golden_apple", "enchanted_golden_apple", "snowball",
            "egg", "oak_sign", "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots");

    /**
     * Filled maps get a stack size of one here, whereas the game stacks them to 64.
     */
    public static int maxStackSize(String path) {
        if (path.endsWith("_sword") || path.endsWith("_pickaxe") || path.endsWith("_helmet") || path.endsWith("_chestplate")
                || path.endsWith("_leggings") || path.endsWith("_boots") || path.endsWith("_bed")
                || Set.of("bow", "elytra", "written_book", "writable_book", "water_bucket", "lava_bucket", "shield",
                        "totem_of_undying", "saddle", "filled_map").contains(path)) {
            return 1;
        }
        if (Set.of("ender_pearl", "snowball", "egg", "bucket", "oak_sign").contains(path)) return 16;
        return 64;
    }

    public static final List<String> SOUNDS = List.of(
            "entity.player.levelup", "entity.experience_orb.pickup", "entity.enderman.teleport",
            "entity.generic.explode", "entity.firework_rocket.launch", "entity.firework_rocket.blast",
            "entity.firework_rocket.large_blast", "entity.firework_rocket.twinkle", "entity.player.hurt",
            "entity.player.death", "entity.villager.no", "entity.villager.yes", "entity.item.pickup",
            "entity.wither.spawn", "entity.ender_dragon.growl", "entity.lightning_bolt.thunder",
            "entity.arrow.hit_player", "item.totem.use", "item.elytra.flying", "ui.button.click",
            "ui.toast.challenge_complete", "block.portal.travel", "block.portal.trigger", "block.anvil.land",
            "block.chest.open", "block.beacon.activate", "block.beacon.deactivate", "block.amethyst_block.chime",
            "block.note_block.harp", "block.note_block.basedrum", "block.note_block.snare", "block.note_block.hat",
            "block.note_block.bass", "block.note_block.flute", "block.note_block.bell", "block.note_block.guitar",
            "block.note_block.chime", "block.note_block.xylophone", "block.note_block.iron_xylophone",
            "block.note_block.cow_bell", "block.note_block.didgeridoo", "block.note_block.bit",
            "block.note_block.banjo", "block.note_block.pling", "block.note_block.imitate.zombie",
            "block.note_block.imitate.skeleton", "block.note_block.imitate.creeper",
            "block.note_block.imitate.ender_dragon", "block.note_block.imitate.wither_skeleton",
            "block.note_block.imitate.piglin", "ambient.cave");

    public static final List<String> PARTICLES = List.of(
            "explosion", "explosion_emitter", "poof", "cloud", "flame", "soul_fire_flame", "smoke", "large_smoke",
            "portal", "reverse_portal", "enchant", "end_rod", "firework", "happy_villager", "angry_villager", "heart",
            "crit", "enchanted_hit", "witch", "note", "totem_of_undying", "dragon_breath", "dripping_water",
            "dripping_lava", "bubble", "splash", "snowflake", "glow", "electric_spark", "sonic_boom",
            "cherry_leaves", "campfire_cosy_smoke", "lava", "ash", "white_ash", "instant_effect", "composter",
            "item_slime");

    public static final List<String> EFFECTS = List.of(
            "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health", "instant_damage",
            "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility",
            "blindness", "night_vision", "hunger", "weakness", "poison", "wither", "health_boost", "absorption",
            "saturation", "glowing", "levitation", "luck", "unluck", "slow_falling", "conduit_power",
            "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness", "trial_omen", "raid_omen",
            "wind_charged", "weaving", "oozing", "infested");

    public static final List<String> BIOMES = List.of(
            "plains", "forest", "taiga", "snowy_plains", "desert", "savanna", "swamp", "windswept_hills", "beach",
            "ocean", "deep_ocean", "warm_ocean", "frozen_ocean", "nether_wastes", "soul_sand_valley",
            "crimson_forest", "warped_forest", "basalt_deltas", "the_end", "end_highlands", "end_midlands",
            "small_end_islands", "end_barrens", "the_void");
}
