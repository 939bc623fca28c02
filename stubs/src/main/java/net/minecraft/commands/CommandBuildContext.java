// Stand-in for Minecraft's CommandBuildContext: registry access for building command arguments.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public interface CommandBuildContext {
    CommandBuildContext BUILTIN = () -> RegistryAccess.BUILTIN;

    RegistryAccess registryAccess();
}
