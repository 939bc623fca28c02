// Stand-in for Fabric Loader's FabricLoader: the game and config folders and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = new CopyOnWriteArraySet<>(Set.of("minecraft", "java", "fabricloader", "fabric-api"));

    private FabricLoader() { }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return stubs.mc.Hooks.serverDir.toAbsolutePath(); }
    public Path getConfigDir() { return getGameDir().resolve("config"); }

    /** Host: records a mod the runner loaded. */
    public void addMod(String id) { mods.add(id); }
}
