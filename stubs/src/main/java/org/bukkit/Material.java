/* Stand-in for Bukkit's org.bukkit.Material (host API for building and running the plug-in without a server): the
 * common blocks and items, each with the properties the plug-in asks for. Flags: a air, s solid, l liquid,
 * w waterloggable, i item only, digits max stack size (64 when absent). */
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR("a"), CAVE_AIR("a"), VOID_AIR("a"),
    STONE("s"), GRANITE("s"), DIORITE("s"), ANDESITE("s"), DEEPSLATE("s"), TUFF("s"), CALCITE("s"), BEDROCK("s"),
    DIRT("s"), COARSE_DIRT("s"), ROOTED_DIRT("s"), PODZOL("s"), MYCELIUM("s"), GRASS_BLOCK("s"), DIRT_PATH("s"),
    FARMLAND("s"), MUD("s"), CLAY("s"), GRAVEL("s"), SAND("s"), RED_SAND("s"), SANDSTONE("s"), RED_SANDSTONE("s"),
    TERRACOTTA("s"), SNOW("s"), SNOW_BLOCK("s"), POWDER_SNOW(""), ICE("s"), PACKED_ICE("s"), BLUE_ICE("s"),
    WATER("l"), LAVA("l"), BUBBLE_COLUMN("l"), OBSIDIAN("s"), CRYING_OBSIDIAN("s"), NETHERRACK("s"),
    SOUL_SAND("s"), SOUL_SOIL("s"), BASALT("s"), BLACKSTONE("s"), MAGMA_BLOCK("s"), GLOWSTONE("s"),
    NETHER_BRICKS("s"), CRIMSON_NYLIUM("s"), WARPED_NYLIUM("s"), CRIMSON_STEM("s"), WARPED_STEM("s"),
    NETHER_WART_BLOCK("s"), SHROOMLIGHT("s"), END_STONE("s"), PURPUR_BLOCK("s"), CHORUS_PLANT("s"),
    CHORUS_FLOWER("s"), COBBLESTONE("s"), MOSSY_COBBLESTONE("s"), STONE_BRICKS("s"), SMOOTH_STONE("s"),
    BRICKS("s"), GLASS("s"), OAK_PLANKS("s"), SPRUCE_PLANKS("s"), BIRCH_PLANKS("s"), OAK_LOG("s"), SPRUCE_LOG("s"),
    BIRCH_LOG("s"), JUNGLE_LOG("s"), ACACIA_LOG("s"), DARK_OAK_LOG("s"), OAK_LEAVES("sw"), SPRUCE_LEAVES("sw"),
    BIRCH_LEAVES("sw"), JUNGLE_LEAVES("sw"), ACACIA_LEAVES("sw"), DARK_OAK_LEAVES("sw"), MANGROVE_LEAVES("sw"),
    CHERRY_LEAVES("sw"), AZALEA_LEAVES("sw"), OAK_SAPLING(""), SPRUCE_SAPLING(""), BIRCH_SAPLING(""),
    JUNGLE_SAPLING(""), ACACIA_SAPLING(""), DARK_OAK_SAPLING(""), SHORT_GRASS(""), TALL_GRASS(""), FERN(""),
    DEAD_BUSH(""), DANDELION(""), POPPY(""), WITHER_ROSE(""), CACTUS("s"), SUGAR_CANE(""), KELP(""), SEAGRASS(""),
    LILY_PAD(""), VINE(""), SWEET_BERRY_BUSH(""), COBWEB(""), FIRE(""), SOUL_FIRE(""), CAMPFIRE("sw"),
    SOUL_CAMPFIRE("sw"), TORCH(""), WALL_TORCH(""), LANTERN("sw"), COAL_ORE("s"), IRON_ORE("s"), GOLD_ORE("s"),
    DIAMOND_ORE("s"), EMERALD_ORE("s"), REDSTONE_ORE("s"), LAPIS_ORE("s"), COPPER_ORE("s"),
    DEEPSLATE_DIAMOND_ORE("s"), DEEPSLATE_IRON_ORE("s"), NETHER_QUARTZ_ORE("s"), ANCIENT_DEBRIS("s"),
    IRON_BLOCK("s"), GOLD_BLOCK("s"), DIAMOND_BLOCK("s"), EMERALD_BLOCK("s"), OAK_SLAB("sw"), STONE_SLAB("sw"),
    COBBLESTONE_SLAB("sw"), OAK_STAIRS("sw"), COBBLESTONE_STAIRS("sw"), OAK_FENCE("sw"), OAK_DOOR("s"),
    OAK_TRAPDOOR("sw"), LADDER("w"), CHEST("sw"), BARREL("s"), CRAFTING_TABLE("s"), FURNACE("s"), RED_BED("s1"),
    WHITE_BED("s1"), WHITE_WOOL("s"), RED_WOOL("s"), WHITE_CARPET("s"), GLASS_PANE("sw"), IRON_BARS("sw"),
    HAY_BLOCK("s"), TNT("s"), SPONGE("s"), WHEAT(""), BEACON("s"), END_PORTAL(""), END_PORTAL_FRAME("s"),
    NETHER_PORTAL(""), BARRIER("s"), STRUCTURE_VOID(""), LIGHT("w"), POINTED_DRIPSTONE("sw"), SCAFFOLDING("sw"),
    HONEY_BLOCK("s"), SLIME_BLOCK("s"), MOSS_BLOCK("s"), SEA_LANTERN("s"), PRISMARINE("s"), DRIPSTONE_BLOCK("s"),
    AMETHYST_BLOCK("s"), SPAWNER("s"), PLAYER_HEAD("s"),
    WRITTEN_BOOK("i16"), WRITABLE_BOOK("i1"), BOOK("i"), COMPASS("i"), CLOCK("i"), MAP("i"), FILLED_MAP("i"),
    ENDER_PEARL("i16"), DIAMOND("i"), EMERALD("i"), GOLD_INGOT("i"), IRON_INGOT("i"), COAL("i"), STICK("i"),
    BONE_MEAL("i"), ARROW("i"), BREAD("i"), APPLE("i"), COOKED_BEEF("i"), DIAMOND_SWORD("i1"), IRON_SWORD("i1"),
    DIAMOND_PICKAXE("i1"), BOW("i1"), ELYTRA("i1"), FIREWORK_ROCKET("i"), TOTEM_OF_UNDYING("i1"),
    EXPERIENCE_BOTTLE("i"), PAPER("i"), NAME_TAG("i"), FEATHER("i"), BUCKET("i16"), WATER_BUCKET("i1"),
    LAVA_BUCKET("i1"), POTION("i1"), SNOWBALL("i16"), EGG("i16");

    private final boolean air, solid, liquid, item, waterloggable;
    private final int maxStack;
    private final NamespacedKey key;

    Material(String flags) {
        air = flags.contains("a");
        solid = flags.contains("s");
        liquid = flags.contains("l");
        item = flags.contains("i");
        waterloggable = flags.contains("w");
        String digits = flags.replaceAll("\\D", "");
        maxStack = digits.isEmpty() ? 64 : Integer.parseInt(digits);
        key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isAir() { return air; }
    public boolean isSolid() { return solid; }
    public boolean isBlock() { return !item; }
    public int getMaxStackSize() { return maxStack; }

    /** Stand-in helper: whether block data of this material carries a waterlogged state. */
    public boolean isWaterloggable() { return waterloggable; }

    /** By enum name or namespaced key, case-insensitive ("minecraft:stone", "Stone", "stone"). */
    public static Material matchMaterial(String name) {
        // A null name gives null here, while Bukkit throws IllegalArgumentException for it.
        if (name == null) return null;
        String n = name.trim();
        // This stub trims the name and matches the minecraft: prefix in any case, which Bukkit
        // does not. So " Minecraft:stone " finds STONE here. Bukkit leaves the spaces in and keeps
        // the prefix, whose colon the \W filter then removes, so it looks up MINECRAFTSTONE and
        // gets null.
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) n = n.substring(10);
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(n);
    }

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
