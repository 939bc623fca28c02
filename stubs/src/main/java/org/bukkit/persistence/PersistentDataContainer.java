/* Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer (host API for building and running the
 * plug-in without a server): values kept in primitive form under namespaced keys, in memory. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    /**
     * The context handed to conversions offers nothing here; Bukkit's adapter context also offers
     * newPersistentDataContainer.
     */
    private static final PersistentDataType.PersistentDataAdapterContext CONTEXT = new PersistentDataType.PersistentDataAdapterContext() {};
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
        values.put(key, type.toPrimitive(value, CONTEXT));
    }

    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) return null;
        if (!type.getPrimitiveType().isInstance(raw)) {
            throw new IllegalArgumentException("The found tag of " + key + " is " + raw.getClass().getSimpleName()
                    + ", not " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(raw), CONTEXT);
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        return raw != null && type.getPrimitiveType().isInstance(raw);
    }

    public synchronized void remove(NamespacedKey key) { values.remove(key); }

    public synchronized Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    public synchronized boolean isEmpty() { return values.isEmpty(); }

    /** Stand-in helper: a copy with the same entries (item meta clones). */
    public synchronized PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }
}
