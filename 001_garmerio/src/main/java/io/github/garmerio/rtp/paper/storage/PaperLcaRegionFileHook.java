/*
 * Keeps one LCA region-file storage session per world, keyed by the world's UUID. attachWorld
 * creates each session lazily from the world's dimension directory and vertical section range.
 * flushWorld, detachWorld and close then act on those sessions. Two static helpers sit alongside.
 * One picks the region directory for a world. The other walks a server world handle reflectively
 * to collect the native RegionFileStorage objects it holds. Every constructor call registers
 * LcaRegionReader before any world is attached.
 */
package io.github.garmerio.rtp.paper.storage;

import io.github.garmerio.anvil.DataVersionSupport;
import io.github.garmerio.anvil.LcaRegionFileStorage;
import io.github.garmerio.anvil.LcaRegionReader;
import io.github.garmerio.rtp.bukkitplatform.world.BukkitRegionPaths;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

/**
 * Paper-side LCA storage hook.
 * <p>
 * This helper attaches LCA-compatible region-file session management to a world id.
 */
public final class PaperLcaRegionFileHook implements Closeable {
    /**
     * The concurrent map lets attach, lookup and detach run from different threads. Its
     * computeIfAbsent guarantees at most one session per world UUID.
     */
    private final Map<UUID, LcaRegionFileStorage.LcaWorldStorageSession> worldSessions = new ConcurrentHashMap<>();
    private final boolean modeBZstd;
    private final boolean autoMigrateLegacy;
    private final int defaultDataVersion;

    public PaperLcaRegionFileHook() {
        // The no-argument form turns on both the zstd mode and legacy migration, and passes the
        // fixed default data version 4671.
        this(true, true, DataVersionSupport.MC_1_21_DATA_VERSION);
    }

    public PaperLcaRegionFileHook(boolean modeBZstd, boolean autoMigrateLegacy, int defaultDataVersion) {
        this.modeBZstd = modeBZstd;
        this.autoMigrateLegacy = autoMigrateLegacy;
        this.defaultDataVersion = defaultDataVersion;
        // Registration runs on every construction, not once per process.
        LcaRegionReader.register();
    }

    public LcaRegionFileStorage.LcaWorldStorageSession attachWorld(World world) {
        if (world == null) throw new IllegalArgumentException("world must not be null");
        // A second attach for the same UUID returns the existing session unchanged. The creation
        // lambda runs only when no session is present.
        return worldSessions.computeIfAbsent(world.getUID(), uuid -> {
            Path dimDir = resolveDimensionDirectory(world);
            // The arithmetic shift floors the height to a 16-block section index; a minimum height
            // of -64 gives section -4.
            int minSectionY = world.getMinHeight() >> 4;
            // The maximum height is exclusive, hence the minus 1. With a max of 320, 319 >> 4
            // gives 19, so the count is 19 - (-4) + 1 = 24. Math.max keeps the count at least 1
            // when max is not above min.
            int maxSectionY = (world.getMaxHeight() - 1) >> 4;
            int sectionCount = Math.max(1, (maxSectionY - minSectionY) + 1);
            return new LcaRegionFileStorage.LcaWorldStorageSession(
                    dimDir,
                    minSectionY,
                    sectionCount,
                    defaultDataVersion,
                    modeBZstd,
                    autoMigrateLegacy
            );
        });
    }

    public LcaRegionFileStorage.LcaWorldStorageSession getSession(World world) {
        // Returns null both for a null world and for a world that was never attached.
        return world == null ? null : worldSessions.get(world.getUID());
    }

    public LcaRegionFileStorage.LcaWorldStorageSession getSession(UUID worldId) {
        return worldId == null ? null : worldSessions.get(worldId);
    }

    public int attachedWorldCount() {
        return worldSessions.size();
    }

    /**
     * Resolve the dimension region-file directory for the given {@link World}, using the
     * {@link BukkitRegionPaths} helper. If that yields no subpath, nether and end worlds
     * resolve to {@code DIM-1} / {@code DIM1} under the world folder when that directory
     * exists or no {@code region/} directory exists; otherwise the world folder itself is used.
     */
    public static Path resolveDimensionDirectory(World world) {
        File worldFolder = world.getWorldFolder();
        Path base = worldFolder.toPath();
        // Preferred: subpath derived from the world by the shared helper.
        String subpath = BukkitRegionPaths.dimensionRegionSubpath(world);
        // An empty subpath is treated the same as null and falls through to probing the directory
        // layout.
        if (subpath != null && !subpath.isEmpty()) return base.resolve(subpath);
        // No subpath available: fall back to probing the directory layout.
        World.Environment env = world.getEnvironment();
        if (env == World.Environment.NETHER) {
            Path dimNether = base.resolve("DIM-1");
            // Worked cases for the nether: if DIM-1 exists, it is chosen. If neither DIM-1 nor
            // region/ exists, DIM-1 is still chosen. If only region/ exists, the code falls
            // through to the world folder.
            if (Files.isDirectory(dimNether) || !Files.isDirectory(base.resolve("region"))) return dimNether;
        } else if (env == World.Environment.THE_END) {
            Path dimEnd = base.resolve("DIM1");
            if (Files.isDirectory(dimEnd) || !Files.isDirectory(base.resolve("region"))) return dimEnd;
        }
        // The overworld and any other environment always reach this line when no subpath was
        // given.
        return base;
    }

    /**
     * Reflectively discover the NMS {@code RegionFileStorage} instances backing a Paper/Bukkit
     * world.
     *
     * <p>Walks the {@code ServerLevel} handle's field graph (depth-bounded) collecting every
     * field value whose type name contains {@code RegionFileStorage}. Never hard-fails: on any
     * reflection miss it returns whatever it found (possibly empty).
     */
    public static List<Object> discoverNmsRegionFileStorages(Object craftWorldOrServerLevel) {
        // Collections.emptyList() is immutable, so callers must not add to the result.
        if (craftWorldOrServerLevel == null) return Collections.emptyList();
        List<Object> found = new ArrayList<>(4);
        try {
            // Reach the ServerLevel handle: CraftWorld.getHandle() (reflectively so this compiles
            // against any Bukkit API), else treat the argument itself as the handle.
            Object serverLevel = craftWorldOrServerLevel;
            try {
                // getMethod only finds public methods. Any invoke failure is a
                // ReflectiveOperationException caught below, which returns the storages found so
                // far.
                Method getHandle = craftWorldOrServerLevel.getClass().getMethod("getHandle");
                Object handle = getHandle.invoke(craftWorldOrServerLevel);
                if (handle != null) serverLevel = handle;
            } catch (NoSuchMethodException ignore) {
                // already a bare handle
            }
            collectRegionFileStoragesReflectively(serverLevel, found, 0);
        } catch (ReflectiveOperationException ignore) {
            // return what was found so far
        }
        return found;
    }

    /** Depth-bounded reflective walk collecting fields whose type name contains {@code RegionFileStorage}. */
    private static void collectRegionFileStoragesReflectively(Object obj, List<Object> out, int depth)
            throws IllegalAccessException {
        // The root is depth 0, and recursion stops past depth 5. At depth 5, only direct
        // RegionFileStorage fields are collected, because descending requires depth < 5.
        if (obj == null || depth > 5) return;
        Class<?> cls = obj.getClass();
        // Walking the superclass chain includes inherited fields, because getDeclaredFields covers
        // only one class.
        while (cls != null && cls != Object.class) {
            for (Field f : cls.getDeclaredFields()) {
                Class<?> ft = f.getType();
                String typeName = ft.getSimpleName();
                // Matching is on the simple type name, so any type whose name contains
                // RegionFileStorage counts.
                if (typeName.contains("RegionFileStorage")) {
                    f.setAccessible(true);
                    Object val = f.get(obj);
                    // contains() compares with equals, so a storage reached through several
                    // wrappers is added once.
                    if (val != null && !out.contains(val)) out.add(val);
                } else if (depth < 5 && (typeName.contains("ChunkMap") || typeName.contains("ChunkSource")
                        || typeName.contains("ChunkCache") || typeName.contains("EntitySectionManager")
                        || typeName.contains("EntityPersistentStorage") || typeName.contains("EntityStorage")
                        || typeName.contains("PoiManager") || typeName.contains("SectionStorage")
                        || typeName.contains("SimpleRegionStorage") || typeName.contains("IOWorker")
                        || typeName.contains("RegionFileIO") || typeName.contains("DataController")
                        || typeName.contains("ChunkTaskScheduler"))) {
                    // descend into the chunk-IO + entity-IO wrapper graph (bounded by depth<5)
                    f.setAccessible(true);
                    Object child = f.get(obj);
                    // This guards only against a field pointing back to its own object; longer
                    // cycles are cut off by the depth limit.
                    if (child != null && child != obj) {
                        collectRegionFileStoragesReflectively(child, out, depth + 1);
                    }
                }
            }
            cls = cls.getSuperclass();
        }
    }

    public void flushWorld(World world) throws IOException {
        // A null world or an unattached world is silently skipped.
        if (world == null) return;
        var session = worldSessions.get(world.getUID());
        if (session != null) session.flush();
    }

    public void detachWorld(World world) throws IOException {
        if (world == null) return;
        // The session is removed before close(), so the world stays detached even if closing
        // throws.
        var session = worldSessions.remove(world.getUID());
        if (session != null) session.close();
    }

    @Override
    public void close() throws IOException {
        IOException first = null;
        // Copying and clearing first leaves the map empty whatever happens. Every session is still
        // closed, and only the first IOException is rethrown; later ones are dropped.
        List<LcaRegionFileStorage.LcaWorldStorageSession> sessions = new ArrayList<>(worldSessions.values());
        worldSessions.clear();
        for (var session : sessions) {
            try {
                session.close();
            } catch (IOException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
    }
}
