// Stand-in for NeoForge FML's FMLPaths: the game and config folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return stubs.mc.Hooks.serverDir.toAbsolutePath().resolve(relative); }
}
