/*
 * Finds a registry entry from a config token. A token with a namespace is looked up as written
 * (lower-cased); a bare token is taken under "minecraft:", first as written and then in the
 * upper-case underscore form of other platforms' names, where ENTITY_ENDERMAN_TELEPORT finds
 * "minecraft:entity.enderman.teleport" (dots and underscores compare equal). Null when nothing
 * matches.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

final class NeoForgeRegistryResolver {

    private NeoForgeRegistryResolver() {
    }

    static <T> @Nullable T resolve(Registry<T> registry, @Nullable String token) {
        if (token == null || token.isBlank()) return null;
        String raw = token.trim().toLowerCase(Locale.ROOT);
        Identifier id = Identifier.tryParse(raw.indexOf(':') >= 0 ? raw : Identifier.DEFAULT_NAMESPACE + ":" + raw);
        if (id != null && registry.containsKey(id)) return registry.getValue(id);
        if (raw.indexOf(':') >= 0) return null;
        String flat = raw.replace('.', '_');
        for (Identifier key : registry.keySet()) {
            if (key.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && key.getPath().replace('.', '_').equals(flat)) {
                return registry.getValue(key);
            }
        }
        return null;
    }
}
