// Stand-in host generator (not the game's): deterministic terrain from the seed. Overworld: rolling
// land, mountains, oceans (water up to y=62), lava pools, sand shores, snow, grass, forests with trees.
// Nether: netherrack floor and ceiling, a lava sea up to y=31, bedrock at 0 and 127. End: an end-stone
// island around the origin and scattered outer islands over the void.
package stubs.mc;

import java.util.BitSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Columns come from a seeded hash and three-octave value noise instead of the game's noise router,
 * so a seed gives a different world here than in Minecraft; the overworld range of -64 up to 320
 * and the sea level of 63, with water to y=62, match the game.
 */
public final class Terrain {
    public enum Type { OVERWORLD, NETHER, END }

    public static final int SEA_LEVEL = 63;
    public final Type type;
    public final long seed;
    public final int minY;
    public final int height;

    public Terrain(Type type, long seed) {
        this.type = type;
        this.seed = seed;
        this.minY = type == Type.OVERWORLD ? -64 : 0;
        this.height = type == Type.OVERWORLD ? 384 : 256;
    }

    /** One generated column: ground height, biome and the blocks placed above the ground. */
    public final class Column {
        public final int x;
        public final int z;
        public final int ground;
        public final String biome;
        final int ceiling;
        final boolean lava;
        final int trunkTop;
        final BitSet leaves = new BitSet();
        final String decoration;

        Column(int x, int z) {
            this.x = x;
            this.z = z;
            switch (type) {
                case OVERWORLD -> {
                    ground = groundHeight(x, z);
                    biome = overworldBiome(x, z, ground);
                    ceiling = 0;
                    lava = ground >= SEA_LEVEL + 1 && !biome.equals("beach") && !biome.equals("windswept_hills")
                            && noise(13, x / 20.0, z / 20.0) > 0.62;
                    trunkTop = !lava && isTrunk(x, z, biome) ? ground + 5 : Integer.MIN_VALUE;
                    for (int dx = -2; dx <= 2; dx++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            int tx = x + dx, tz = z + dz;
                            int g = groundHeight(tx, tz);
                            if (!isTrunk(tx, tz, overworldBiome(tx, tz, g)) || isLava(tx, tz, g)) continue;
                            int top = g + 5;
                            int r = Math.max(Math.abs(dx), Math.abs(dz));
                            for (int y = top - 2; y <= top + 1; y++) {
                                int radius = y >= top ? 1 : 2;
                                if (r <= radius && !(r == 2 && Math.abs(dx) == Math.abs(dz))) leaves.set(y - minY);
                            }
                        }
                    }
                    long h = hash(x, z, 5);
                    decoration = lava || ground < SEA_LEVEL ? null : switch (biome) {
                        case "plains" -> h % 5 == 0 ? "short_grass" : null;
                        case "forest", "taiga" -> h % 9 == 0 ? "fern" : h % 4 == 0 ? "short_grass" : null;
                        case "savanna" -> h % 7 == 0 ? "short_grass" : null;
                        case "desert" -> h % 97 == 0 ? "cactus" : h % 53 == 0 ? "dead_bush" : null;
                        case "snowy_plains" -> "snow";
                        default -> null;
                    };
                }
                case NETHER -> {
                    ground = 38 + (int) Math.round(noise(21, x / 40.0, z / 40.0) * 10);
                    ceiling = 102 + (int) Math.round(noise(22, x / 50.0, z / 50.0) * 8);
                    double b = noise(23, x / 200.0, z / 200.0);
                    biome = b < -0.45 ? "soul_sand_valley" : b < -0.15 ? "crimson_forest" : b < 0.2 ? "nether_wastes"
                            : b < 0.5 ? "warped_forest" : "basalt_deltas";
                    lava = false;
                    trunkTop = Integer.MIN_VALUE;
                    decoration = null;
                }
                default -> {
                    double d = Math.sqrt((double) x * x + (double) z * z);
                    double n = noise(31, x / 30.0, z / 30.0);
                    if (d < 110) {
                        ground = 64 + (int) Math.round(n * 4 - d / 20);
                        ceiling = ground - Math.max(2, (int) ((110 - d) / 3));
                        biome = "the_end";
                    } else if (d > 1000 && noise(32, x / 80.0, z / 80.0) > 0.5) {
                        ground = 62 + (int) Math.round(n * 5);
                        ceiling = ground - 6;
                        biome = n > 0.3 ? "end_highlands" : "end_midlands";
                    } else {
                        ground = Integer.MIN_VALUE;
                        ceiling = Integer.MIN_VALUE;
                        biome = d > 1000 ? "small_end_islands" : "end_barrens";
                    }
                    lava = false;
                    trunkTop = Integer.MIN_VALUE;
                    decoration = null;
                }
            }
        }
    }

    public Column column(int x, int z) { return new Column(x, z); }

    /** A y at or above the highest generated non-air block of the column. */
    public int topEstimate(Column c) {
        return switch (type) {
            case OVERWORLD -> Math.max(Math.max(c.ground + 2, SEA_LEVEL - 1),
                    Math.max(c.trunkTop, c.leaves.isEmpty() ? minY : c.leaves.length() - 1 + minY));
            case NETHER -> 127;
            case END -> c.ground == Integer.MIN_VALUE ? minY : c.ground;
        };
    }

    public BlockState blockAt(Column c, int y) {
        if (y < minY || y >= minY + height) return block("void_air");
        return switch (type) {
            case OVERWORLD -> overworld(c, y);
            case NETHER -> nether(c, y);
            case END -> y <= c.ground && y > c.ceiling ? block("end_stone") : block("air");
        };
    }

    private BlockState overworld(Column c, int y) {
        int g = c.ground;
        if (y == minY) return block("bedrock");
        if (y < minY + 5 && hash(c.x, c.z, y) % (y - minY + 1) == 0) return block("bedrock");
        if (y <= g) {
            if (c.lava && y >= g - 1) return block("lava");
            if (y < 0) return block("deepslate");
            if (y < g - 3) return oreOrStone(c, y);
            boolean top = y == g;
            return switch (c.biome) {
                case "desert", "beach" -> block(y < g - 2 ? "sandstone" : "sand");
                case "ocean", "warm_ocean", "frozen_ocean" -> block("sand");
                case "deep_ocean" -> block("gravel");
                case "windswept_hills" -> block("stone");
                case "snowy_plains" -> top ? state("grass_block", "snowy", "true") : block("dirt");
                case "swamp" -> top ? block("grass_block") : block(y == g - 1 ? "mud" : "dirt");
                default -> block(top ? "grass_block" : "dirt");
            };
        }
        if (y <= c.trunkTop) return block(c.biome.equals("taiga") ? "spruce_log" : "oak_log");
        // Every tree gets oak leaves, taiga trees with spruce logs included, whereas the game
        // gives spruce trees spruce leaves.
        if (c.leaves.get(y - minY)) return block("oak_leaves");
        if (y < SEA_LEVEL) return block(y == SEA_LEVEL - 1 && c.biome.equals("frozen_ocean") ? "ice" : "water");
        if (c.decoration != null && (y == g + 1 || c.decoration.equals("cactus") && y == g + 2)) return block(c.decoration);
        if (c.biome.equals("windswept_hills") && y == g + 1 && g > 130) return block("snow");
        return block("air");
    }

    private BlockState oreOrStone(Column c, int y) {
        long h = hash(c.x, c.z, y * 31 + 7) % 400;
        if (h == 0 && y < 16) return block("diamond_ore");
        if (h < 4) return block("iron_ore");
        if (h < 9) return block("coal_ore");
        return block("stone");
    }

    private BlockState nether(Column c, int y) {
        // Bedrock here is one flat layer at y=0 and one at y=127, while the game scatters nether
        // bedrock over several layers above the floor and below the roof.
        if (y == 0 || y == 127) return block("bedrock");
        if (y > 127) return block("air");
        if (y <= c.ground) {
            if (y < c.ground) return block("netherrack");
            return block(switch (c.biome) {
                case "soul_sand_valley" -> "soul_sand";
                case "crimson_forest" -> "crimson_nylium";
                case "warped_forest" -> "warped_nylium";
                case "basalt_deltas" -> "basalt";
                default -> "netherrack";
            });
        }
        if (y >= c.ceiling) return block(y == c.ceiling && hash(c.x, c.z, 9) % 17 == 0 ? "glowstone" : "netherrack");
        return block(y <= 31 ? "lava" : "air");
    }

    private boolean isTrunk(int x, int z, String biome) {
        long h = hash(x, z, 3);
        return switch (biome) {
            case "forest" -> h % 23 == 0;
            case "taiga" -> h % 29 == 0;
            case "plains" -> h % 401 == 0;
            default -> false;
        };
    }

    private boolean isLava(int x, int z, int g) {
        return g >= SEA_LEVEL + 1 && noise(13, x / 20.0, z / 20.0) > 0.62;
    }

    int groundHeight(int x, int z) {
        double n = noise(1, x / 256.0, z / 256.0);
        double hills = noise(2, x / 48.0, z / 48.0);
        double mountains = Math.max(0, noise(3, x / 400.0, z / 400.0) - 0.3);
        return 66 + (int) Math.round(n * 22 + hills * 5 + mountains * 160);
    }

    String overworldBiome(int x, int z, int g) {
        double temp = noise(7, x / 420.0, z / 420.0);
        double humid = noise(11, x / 360.0, z / 360.0);
        if (g < SEA_LEVEL) {
            if (g <= 45) return "deep_ocean";
            return temp < -0.45 ? "frozen_ocean" : temp > 0.5 ? "warm_ocean" : "ocean";
        }
        if (g <= SEA_LEVEL + 1) return temp < -0.45 ? "snowy_plains" : "beach";
        if (g > 110) return "windswept_hills";
        if (temp > 0.5) return "desert";
        if (temp > 0.3) return "savanna";
        if (temp < -0.45) return "snowy_plains";
        if (humid > 0.45 && g <= 67) return "swamp";
        if (humid > 0.2) return temp < -0.15 ? "taiga" : "forest";
        return "plains";
    }

    private static final java.util.Map<String, BlockState> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static BlockState block(String path) {
        return CACHE.computeIfAbsent(path, p -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(p)).defaultBlockState());
    }

    private static BlockState state(String path, String property, String value) {
        return CACHE.computeIfAbsent(path + "[" + property + "=" + value + "]", k -> {
            Block b = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path));
            return b.withProperties(java.util.Map.of(property, value));
        });
    }

    long hash(int x, int z, int salt) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return (h ^ (h >>> 33)) & Long.MAX_VALUE;
    }

    private double lattice(int salt, int x, int z) { return (hash(x, z, salt) % 20001) / 10000.0 - 1.0; }

    /** Three octaves of smoothed value noise, roughly in [-1, 1]. */
    double noise(int salt, double x, double z) {
        double sum = 0, amp = 1, norm = 0;
        for (int o = 0; o < 3; o++) {
            sum += amp * valueNoise(salt * 7 + o, x, z);
            norm += amp;
            amp *= 0.5;
            x *= 2;
            z *= 2;
        }
        return sum / norm * 1.6;
    }

    private double valueNoise(int salt, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(salt, x0, z0), b = lattice(salt, x0 + 1, z0);
        double c = lattice(salt, x0, z0 + 1), d = lattice(salt, x0 + 1, z0 + 1);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }
}
