/*
 * Keeps the catalog of BIT codes, grouped into namespaces that each own one key prefix. A prefix
 * is reserved first, which may record an owner or a conflict between owners. Codes are then
 * registered into two maps that are kept in step, one by namespace and id and one by key. Retired
 * codes sit in a separate pair of maps, and a given key or id can never be both active and
 * retired. All writes are synchronized, while reads go straight to the concurrent maps. The
 * catalog can also be exported as JSON, sorted so the output order is stable.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-safe code catalog enforcing namespace ownership, identity, and lifecycle rules. */
public final class BitCodeRegistry {
    /**
     * Ids are unique only within a namespace, so the same number in two namespaces never clashes,
     * because record equality compares both fields.
     */
    private record NamespaceId(String namespace, int id) {}
    /**
     * byId and byKey always change together inside register, so a code in one map is also in the
     * other.
     */
    private final Map<NamespaceId, BitCode> byId = new ConcurrentHashMap<>();
    private final Map<String, BitCode> byKey = new ConcurrentHashMap<>();
    private final Map<String, BitCodeNamespace> namespaces = new ConcurrentHashMap<>();
    private final Map<NamespaceId, RetiredBitCode> retiredById = new ConcurrentHashMap<>();
    private final Map<String, RetiredBitCode> retiredByKey = new ConcurrentHashMap<>();
    /**
     * Kept apart from namespaces because a reservation with a blank owner creates a namespace but
     * records no owner.
     */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so conflicts() can copy it while reserve appends.
     */
    private final List<NamespaceConflict> conflicts = new CopyOnWriteArrayList<>();
    /**
     * The framework prefix must be reserved before the loop runs, because register throws for any
     * code whose namespace is not yet reserved.
     */
    public BitCodeRegistry() {
        reserve(BitCodes.PREFIX, BitCodes.OWNER);
        for (BitCode code : BitCodes.all()) register(code);
    }
    public BitCodeNamespace reserve(String prefix) { return reserve(prefix, ""); }
    public synchronized BitCodeNamespace reserve(String prefix, String owner) {
        Objects.requireNonNull(prefix, "prefix must not be null");
        String claimant = owner == null ? "" : owner.trim();
        // Rejecting underscores keeps the prefix to one word, so the prefix and the rest of a key
        // stay separable at the first underscore.
        if (!BitCode.KEY_PATTERN.matcher(prefix).matches() || prefix.contains("_")) throw new IllegalArgumentException("prefix must be a single UPPER_CASE word: " + prefix);
        String holder = owners.getOrDefault(prefix, "");
        // The first non-blank claimant becomes the holder for good, and a blank claimant never
        // claims a prefix or causes a conflict.
        if (holder.isEmpty()) { if (!claimant.isEmpty()) owners.put(prefix, claimant); }
        else if (!claimant.isEmpty() && !holder.equals(claimant)) { NamespaceConflict conflict = new NamespaceConflict(prefix, holder, claimant); if (!conflicts.contains(conflict)) conflicts.add(conflict); }
        // Repeated reservations of a prefix return the same namespace object; being synchronized
        // makes this check-then-put atomic.
        BitCodeNamespace existing = namespaces.get(prefix);
        if (existing != null) return existing;
        BitCodeNamespace namespace = new BitCodeNamespace(this, prefix);
        namespaces.put(prefix, namespace);
        return namespace;
    }
    public Optional<String> ownerOf(String prefix) { if (prefix == null) return Optional.empty(); String owner = owners.get(normalizePrefix(prefix)); return owner == null || owner.isEmpty() ? Optional.empty() : Optional.of(owner); }
    public List<NamespaceConflict> conflicts() { return List.copyOf(conflicts); }
    public synchronized BitCode register(BitCode code) {
        Objects.requireNonNull(code, "code must not be null");
        String namespace = code.namespace();
        BitCodeNamespace owner = namespaces.get(namespace);
        if (owner == null) throw new IllegalStateException("no namespace reserves key " + code.key());
        if (!owner.ownsKey(code.key())) throw new IllegalStateException(code.key() + " (" + code.id() + ") must use prefix " + owner.prefix() + "_ of namespace " + owner.prefix());
        NamespaceId identity = new NamespaceId(namespace, code.id());
        RetiredBitCode retiredId = retiredById.get(identity);
        RetiredBitCode retiredKey = retiredByKey.get(code.key());
        // A retired key or id can never be reused, whichever of the two matches.
        if (retiredId != null || retiredKey != null) throw new IllegalStateException(code.key() + " (" + namespace + ":" + code.id() + ") is retired as " + (retiredId != null ? retiredId.key() : retiredKey.key()));
        BitCode sameId = byId.get(identity);
        BitCode sameKey = byKey.get(code.key());
        // Registering an equal code again returns the stored one, so registering the built-in set
        // twice is harmless.
        if (code.equals(sameId) && code.equals(sameKey)) return sameId;
        // Any partial match means a different code already holds that id or key, and nothing is
        // written.
        if (sameId != null) throw new IllegalStateException(namespace + ":" + code.id() + " is already registered as " + sameId.key());
        if (sameKey != null) throw new IllegalStateException(code.key() + " is already registered with id " + sameKey.id());
        byId.put(identity, code);
        byKey.put(code.key(), code);
        return code;
    }
    /**
     * Lookups trim and uppercase their input, so byKey(" bit_pbit_failed ") finds BIT_PBIT_FAILED;
     * each one returns empty on null rather than throwing.
     */
    public Optional<BitCode> byId(String namespace, int id) { return namespace == null ? Optional.empty() : Optional.ofNullable(byId.get(new NamespaceId(normalizePrefix(namespace), id))); }
    public Optional<BitCode> byKey(String key) { return key == null ? Optional.empty() : Optional.ofNullable(byKey.get(key.trim().toUpperCase(Locale.ROOT))); }
    /**
     * Returns only the number, so callers cannot tell which namespace the id belongs to.
     */
    public OptionalInt idOf(String key) { return byKey(key).map(code -> OptionalInt.of(code.id())).orElse(OptionalInt.empty()); }
    public Optional<String> keyOf(String namespace, int id) { return byId(namespace, id).map(BitCode::key); }
    public BitCode require(String key) { return byKey(key).orElseThrow(() -> new IllegalArgumentException("unregistered BIT code: " + key)); }
    public Optional<BitCodeNamespace> namespace(String prefix) { return prefix == null ? Optional.empty() : Optional.ofNullable(namespaces.get(normalizePrefix(prefix))); }
    /**
     * Package-private, so only code in this package can retire a code; retirement follows the same
     * idempotent rules as register.
     */
    synchronized RetiredBitCode retire(RetiredBitCode code) {
        Objects.requireNonNull(code, "code must not be null");
        BitCodeNamespace owner = namespaces.get(code.namespace());
        if (owner == null || !owner.ownsKey(code.key())) throw new IllegalStateException("no namespace reserves retired code " + code.key());
        NamespaceId identity = new NamespaceId(code.namespace(), code.id());
        // Together with the retired check in register, this keeps the active and retired sets
        // disjoint.
        if (byId.containsKey(identity) || byKey.containsKey(code.key())) throw new IllegalStateException("active code cannot be retired before removal: " + code.key());
        RetiredBitCode sameId = retiredById.get(identity);
        RetiredBitCode sameKey = retiredByKey.get(code.key());
        if (code.equals(sameId) && code.equals(sameKey)) return sameId;
        if (sameId != null) throw new IllegalStateException(identity + " is already retired as " + sameId.key());
        if (sameKey != null) throw new IllegalStateException(code.key() + " is already retired with id " + sameKey.id());
        retiredById.put(identity, code);
        retiredByKey.put(code.key(), code);
        return code;
    }
    /**
     * The three listing methods return immutable snapshots sorted by namespace and then id, or by
     * prefix, so the results do not change if the maps do later.
     */
    public List<RetiredBitCode> retired() { List<RetiredBitCode> list = new ArrayList<>(retiredById.values()); list.sort(Comparator.comparing(RetiredBitCode::namespace).thenComparingInt(RetiredBitCode::id)); return List.copyOf(list); }
    public List<BitCode> codes() { List<BitCode> codes = new ArrayList<>(byId.values()); codes.sort(Comparator.comparing(BitCode::namespace).thenComparingInt(BitCode::id)); return List.copyOf(codes); }
    public List<BitCodeNamespace> namespaces() { List<BitCodeNamespace> list = new ArrayList<>(namespaces.values()); list.sort(Comparator.comparing(BitCodeNamespace::prefix)); return List.copyOf(list); }
    /**
     * Builds schema-1 JSON by hand from those sorted snapshots; for example, a catalog with only
     * BIT reserved and nothing retired begins {"schema":1,"namespaces":[{"prefix":"BIT"}] and ends
     * ,"retired":[]}.
     */
    public String toCatalogJson() {
        StringBuilder json = new StringBuilder("{\"schema\":").append(1).append(",\"namespaces\":[");
        List<BitCodeNamespace> reserved = namespaces();
        for (int i = 0; i < reserved.size(); i++) {
            BitCodeNamespace ns = reserved.get(i);
            // A comma goes before every element except the first, in each of the three arrays.
            if (i > 0) json.append(',');
            json.append("{\"prefix\":\"").append(BitJson.escape(ns.prefix())).append("\"}");
        }
        json.append("],\"codes\":[");
        List<BitCode> codes = codes();
        for (int i = 0; i < codes.size(); i++) {
            BitCode code = codes.get(i);
            if (i > 0) json.append(',');
            // Enum names are written without escaping, while every free-text field goes through
            // BitJson.escape.
            json.append("{\"id\":").append(code.id()).append(",\"ns\":\"").append(BitJson.escape(code.namespace())).append('"').append(",\"key\":\"").append(BitJson.escape(code.key())).append("\",\"severity\":\"").append(code.defaultSeverity().name()).append("\",\"tier\":\"").append(code.tier().name()).append("\",\"subsystem\":\"").append(BitJson.escape(code.subsystem())).append("\",\"messageKey\":\"").append(BitJson.escape(code.messageKey())).append("\",\"remediation\":\"").append(BitJson.escape(code.remediation())).append("\"}");
        }
        json.append("],\"retired\":[");
        List<RetiredBitCode> retired = retired();
        for (int i = 0; i < retired.size(); i++) {
            RetiredBitCode code = retired.get(i);
            if (i > 0) json.append(',');
            json.append("{\"ns\":\"").append(BitJson.escape(code.namespace())).append("\",\"id\":").append(code.id()).append(",\"key\":\"").append(BitJson.escape(code.key())).append("\",\"since\":\"").append(BitJson.escape(code.since())).append("\"}");
        }
        return json.append("]}").toString();
    }
    /**
     * Callers must check for null first, because trim would throw on it.
     */
    private static String normalizePrefix(String prefix) { return prefix.trim().toUpperCase(Locale.ROOT); }
}
