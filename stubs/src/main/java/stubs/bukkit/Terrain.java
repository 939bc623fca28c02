/* Stand-in host (Bukkit): the terrain of a stand-in world, worked out per column from the world seed (value noise).
 * Overworld: grass/dirt/stone land, sand beaches and deserts with cactus, snowy plains and peaks, forests with
 * small trees, oceans, and surface lava pools; deepslate and a few ores below, bedrock at the bottom.
 * Nether: netherrack floor and roof, a lava sea at y 31, bedrock at 0 and 127. End: end-stone islands over void. */
package stubs.bukkit;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;

public final class Terrain {
    public static final int SEA_LEVEL = 62;
    public static final int NETHER_LAVA_LEVEL = 31;

    /** One column: blocks bottom..surface are land (top, then filler, then stone), fluid fills up to fluidTop,
     * above[i] stands at surface+1+i; in the nether the roof runs from ceiling to 127. */
    public record Column(int bottom, int surface, int ceiling, Material top, Material filler,
                         Material fluid, int fluidTop, Material[] above, Biome biome) {}

    private static final Material[] NONE = new Material[0];
    private final long seed;
    private final World.Environment env;
    private final int minY;

    public Terrain(long seed, World.Environment env, int minY) {
        this.seed = seed;
        this.env = env;
        this.minY = minY;
    }

    public Column column(int x, int z) {
        return switch (env) {
            case NETHER -> nether(x, z);
            case THE_END -> end(x, z);
            default -> overworld(x, z);
        };
    }

    private Column overworld(int x, int z) {
        double cont = fbm(x / 320.0, z / 320.0, 1);
        double detail = fbm(x / 40.0, z / 40.0, 2);
        int surface = (int) Math.round(66 + cont * 34 + detail * 5);
        double temp = fbm(x / 500.0, z / 500.0, 3);
        double lava = fbm(x / 90.0, z / 90.0, 4);
        double forest = fbm(x / 150.0, z / 150.0, 5);
        long h = hash(x, z, 6) >>> 1;
        if (surface <= SEA_LEVEL) {
            Material floor = surface < SEA_LEVEL - 6 ? Material.GRAVEL : Material.SAND;
            Biome b = surface < 45 ? Biome.DEEP_OCEAN : Biome.OCEAN;
            return new Column(minY, surface, Integer.MAX_VALUE, floor, floor, Material.WATER, SEA_LEVEL, NONE, b);
        }
        Biome biome = temp > 0.3 ? Biome.DESERT : temp < -0.3 ? Biome.SNOWY_PLAINS
                : forest > 0.15 ? Biome.FOREST : Biome.PLAINS;
        if (lava > 0.42 && surface > SEA_LEVEL + 1) {
            // A surface pool: two blocks of lava over a stone floor.
            return new Column(minY, surface - 2, Integer.MAX_VALUE, Material.STONE, Material.STONE,
                    Material.LAVA, surface, NONE, biome);
        }
        if (surface <= SEA_LEVEL + 2) {
            return new Column(minY, surface, Integer.MAX_VALUE, Material.SAND, Material.SAND, null, 0, NONE, Biome.BEACH);
        }
        if (surface > 92) {
            return new Column(minY, surface, Integer.MAX_VALUE, Material.SNOW_BLOCK, Material.STONE, null, 0, NONE,
                    Biome.SNOWY_SLOPES);
        }
        return switch (biome) {
            case DESERT -> new Column(minY, surface, Integer.MAX_VALUE, Material.SAND, Material.SANDSTONE, null, 0,
                    h % 60 == 0 ? repeat(Material.CACTUS, 1 + (int) (h / 60 % 3)) : NONE, biome);
            case SNOWY_PLAINS -> new Column(minY, surface, Integer.MAX_VALUE, Material.GRASS_BLOCK, Material.DIRT,
                    null, 0, new Material[]{Material.SNOW}, biome);
            case FOREST -> new Column(minY, surface, Integer.MAX_VALUE, Material.GRASS_BLOCK, Material.DIRT, null, 0,
                    h % 37 == 0 ? new Material[]{Material.OAK_LOG, Material.OAK_LOG, Material.OAK_LOG,
                            Material.OAK_LOG, Material.OAK_LEAVES} : NONE, biome);
            default -> new Column(minY, surface, Integer.MAX_VALUE, Material.GRASS_BLOCK, Material.DIRT, null, 0,
                    h % 9 == 0 ? new Material[]{Material.SHORT_GRASS} : NONE, biome);
        };
    }

    private Column nether(int x, int z) {
        int floor = (int) Math.round(38 + fbm(x / 60.0, z / 60.0, 11) * 20);
        int ceiling = (int) Math.round(100 + fbm(x / 50.0, z / 50.0, 12) * 12);
        double kind = fbm(x / 200.0, z / 200.0, 13);
        Biome b = kind > 0.3 ? Biome.CRIMSON_FOREST : kind < -0.3 ? Biome.BASALT_DELTAS : Biome.NETHER_WASTES;
        Material top = b == Biome.CRIMSON_FOREST ? Material.CRIMSON_NYLIUM
                : b == Biome.BASALT_DELTAS ? Material.BASALT : Material.NETHERRACK;
        return new Column(minY, floor, ceiling, top, Material.NETHERRACK,
                floor < NETHER_LAVA_LEVEL ? Material.LAVA : null, NETHER_LAVA_LEVEL, NONE, b);
    }

    private Column end(int x, int z) {
        double d = Math.sqrt((double) x * x + (double) z * z);
        double n = fbm(x / 40.0, z / 40.0, 21);
        if (d < 150) {
            int surface = (int) Math.round(62 + n * 6 - (d / 150) * (d / 150) * 20);
            int bottom = surface - 12 - (int) Math.round((1 - d / 150) * 25);
            return new Column(bottom, surface, Integer.MAX_VALUE, Material.END_STONE, Material.END_STONE, null, 0,
                    NONE, Biome.THE_END);
        }
        double isl = fbm(x / 120.0, z / 120.0, 22);
        if (d > 1000 && isl > 0.3) {
            int surface = (int) Math.round(58 + (isl - 0.3) * 40 + n * 4);
            return new Column(surface - 8 - (int) ((isl - 0.3) * 40), surface, Integer.MAX_VALUE, Material.END_STONE,
                    Material.END_STONE, null, 0, NONE, Biome.END_HIGHLANDS);
        }
        return new Column(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Material.AIR, Material.AIR, null,
                0, NONE, d > 1000 ? Biome.SMALL_END_ISLANDS : Biome.THE_VOID);
    }

    /** The generated block at (x, y, z) of its column. */
    public Material blockAt(Column c, int x, int y, int z) {
        if (env == World.Environment.NETHER) {
            // Bedrock is a single flat layer at y 0 and another at y 127 here, whereas vanilla
            // Minecraft spreads the nether's bedrock floor and roof unevenly over y 0 to 4 and y
            // 123 to 127.
            if (y == 0 || y == 127) return Material.BEDROCK;
            if (y > 127) return Material.AIR;
            if (y >= c.ceiling()) return Material.NETHERRACK;
        } else if (env == World.Environment.NORMAL && y == minY) {
            // Only the bottom layer at minY is bedrock here; vanilla Minecraft scatters bedrock
            // unevenly over the lowest five layers.
            return Material.BEDROCK;
        }
        if (y >= c.bottom() && y <= c.surface()) {
            if (y == c.surface()) return c.top();
            if (y > c.surface() - 4 || env != World.Environment.NORMAL) return c.filler();
            long h = hash(x * 31 + y, z, 7) >>> 1;
            // Each ore is a lone block picked by a per-block hash, not a vein or cluster as in
            // vanilla generation; there are only three kinds, diamond, coal and iron.
            if (y < 16 && h % 400 == 0) return y < 0 ? Material.DEEPSLATE_DIAMOND_ORE : Material.DIAMOND_ORE;
            if (y > 0 && h % 90 == 1) return Material.COAL_ORE;
            if (h % 150 == 2) return y < 0 ? Material.DEEPSLATE_IRON_ORE : Material.IRON_ORE;
            return y < 0 ? Material.DEEPSLATE : Material.STONE;
        }
        if (c.fluid() != null && y > c.surface() && y <= c.fluidTop()) return c.fluid();
        int i = y - c.surface() - 1;
        if (i >= 0 && i < c.above().length) return c.above()[i];
        return Material.AIR;
    }

    /** Highest y a generated column holds a block at, for the height-map scan. */
    public int topOf(Column c) {
        if (env == World.Environment.NETHER) return 127;
        if (c.surface() == Integer.MIN_VALUE) return minY - 1;
        int top = c.surface() + c.above().length;
        return c.fluid() != null ? Math.max(top, c.fluidTop()) : top;
    }

    private static Material[] repeat(Material m, int n) {
        Material[] a = new Material[n];
        java.util.Arrays.fill(a, m);
        return a;
    }

    /** Fractal value noise in about [-1, 1]. */
    double fbm(double x, double z, int salt) {
        double sum = 0, amp = 1, norm = 0, f = 1;
        for (int o = 0; o < 4; o++) {
            sum += amp * noise(x * f, z * f, salt * 16 + o);
            norm += amp;
            amp *= 0.5;
            f *= 2;
        }
        return sum / norm;
    }

    private double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        double u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        double a = unit(x0, z0, salt), b = unit(x0 + 1, z0, salt);
        double c = unit(x0, z0 + 1, salt), d = unit(x0 + 1, z0 + 1, salt);
        return (a + (b - a) * u) + ((c + (d - c) * u) - (a + (b - a) * u)) * v;
    }

    private double unit(int x, int z, int salt) {
        return (hash(x, z, salt) >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    private long hash(int x, int z, int salt) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 33);
    }
}
