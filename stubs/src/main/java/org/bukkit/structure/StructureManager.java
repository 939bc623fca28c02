/* Stand-in for Bukkit's org.bukkit.structure.StructureManager (host API for building and running the plug-in without
 * a server): the registered structures by key. The stand-in reads no structure files, so loading finds only the
 * registered ones. */
package org.bukkit.structure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public class StructureManager {
    private final Map<NamespacedKey, Structure> structures = new ConcurrentHashMap<>();

    public Structure getStructure(NamespacedKey key) { return structures.get(key); }
    public Structure loadStructure(NamespacedKey key, boolean register) { return structures.get(key); }
    public Structure loadStructure(NamespacedKey key) { return loadStructure(key, true); }
}
