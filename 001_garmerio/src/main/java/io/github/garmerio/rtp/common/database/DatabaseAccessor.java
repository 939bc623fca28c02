/*
 * Base of the storage backends. Writes are queued and performed later by processQueries, which
 * opens the backend with connect, writes as many queued entries as fit in its time budget and
 * releases the backend with disconnect. Queued writes coalesce by key: a player's teleport data,
 * teleport limit usage or a named value queued twice before a drain is written once, with its
 * latest content. Teleport data is also kept in memory, so a read after cacheValue sees the new
 * data before it is written.
 */
package io.github.garmerio.rtp.common.database;

import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportLimitStore;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * Write-behind storage for player teleport data, teleport limit usage and named values.
 *
 * @param <D> the handle a drain works on, e.g. a JDBC connection
 */
public abstract class DatabaseAccessor<D> implements TeleportLimitStore {

    /** Teleport limit usage of one player, as recorded at {@code now} (epoch ms). */
    protected record LimitUse(UUID playerId, long uses, long resetMs, long now) {
    }

    /** Queue key of a player's limit usage, apart from the player's teleport data. */
    private record LimitKey(UUID playerId) {
    }

    /** Keys in the order they were first queued: a player id or a value name. */
    private final ConcurrentLinkedQueue<Object> order = new ConcurrentLinkedQueue<>();
    /** Latest queued content per key; removed when written. */
    private final Map<Object, Object> pending = new ConcurrentHashMap<>();
    private final Map<UUID, TeleportData> teleportData = new ConcurrentHashMap<>();

    /** Opens the backend (creating its tables) before first use. */
    public abstract void start();

    /** Handle for one drain. */
    protected abstract D connect() throws Exception;

    /** Ends a drain: commits and releases the handle. */
    protected abstract void disconnect(D db) throws Exception;

    protected abstract void writeValue(D db, String key, Object value) throws Exception;

    protected abstract void writeTeleportData(D db, TeleportData data) throws Exception;

    protected abstract void writeLimitUse(D db, LimitUse use) throws Exception;

    /** The stored teleport data of a player, or null. */
    protected abstract TeleportData readTeleportData(UUID playerId) throws Exception;

    /** Releases the backend. */
    public abstract void close();

    /** Queues a named value, e.g. a map of plain values, to be stored under {@code key}. */
    public void setValue(String key, Object value) {
        enqueue(key, value);
    }

    /** Keeps the player's teleport data in memory and queues it to be stored. */
    public void cacheValue(TeleportData data) {
        teleportData.put(data.playerId, data);
        enqueue(data.playerId, data);
    }

    /** Queues the player's teleport limit usage to be stored. */
    @Override
    public void recordSuccess(UUID playerId, long uses, long resetMs, long now) {
        enqueue(new LimitKey(playerId), new LimitUse(playerId, uses, resetMs, now));
    }

    /** The player's teleport data from memory, else from storage; null when there is none. */
    public TeleportData getTeleportData(UUID playerId) {
        TeleportData cached = teleportData.get(playerId);
        if (cached != null) return cached;
        try {
            TeleportData stored = readTeleportData(playerId);
            if (stored != null) {
                TeleportData raced = teleportData.putIfAbsent(playerId, stored);
                return raced != null ? raced : stored;
            }
        } catch (Exception e) {
            RTPRuntime.log(Level.WARNING, "[RTP] database read of teleport data failed for " + playerId, e);
        }
        return null;
    }

    private void enqueue(Object key, Object value) {
        // A key already waiting keeps its place in the order and only gets the new content.
        if (pending.put(key, value) == null) order.add(key);
    }

    /**
     * Writes queued entries until none is left or {@code availableTime} nanoseconds have passed.
     * When the backend cannot be opened, everything stays queued for the next call.
     */
    public void processQueries(long availableTime) {
        if (order.isEmpty()) return;
        long start = System.nanoTime();
        D db;
        try {
            db = connect();
        } catch (Exception e) {
            RTPRuntime.log(Level.WARNING, "[RTP] database unavailable; " + pending.size() + " writes stay queued", e);
            return;
        }
        Map<Object, Object> drained = new LinkedHashMap<>();
        try {
            Object key;
            while (System.nanoTime() - start < availableTime && (key = order.poll()) != null) {
                Object value = pending.remove(key);
                if (value == null) continue;
                try {
                    if (value instanceof TeleportData data) writeTeleportData(db, data);
                    else if (value instanceof LimitUse use) writeLimitUse(db, use);
                    else writeValue(db, (String) key, value);
                    drained.put(key, value);
                } catch (Exception e) {
                    // A write the backend refuses is dropped, so it cannot block the ones behind it.
                    RTPRuntime.log(Level.WARNING, "[RTP] database write failed for " + key, e);
                }
            }
        } finally {
            try {
                disconnect(db);
            } catch (Exception e) {
                RTPRuntime.log(Level.WARNING, "[RTP] database commit failed", e);
                for (Map.Entry<Object, Object> entry : drained.entrySet()) {
                    if (pending.putIfAbsent(entry.getKey(), entry.getValue()) == null) order.add(entry.getKey());
                }
            }
        }
    }
}
