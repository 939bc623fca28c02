/*
 * Maps random tokens to menu actions for specific viewers, keeping the table bounded by both a
 * count cap and a time limit. issue first removes expired entries, then evicts the oldest entries
 * until there is room, then stores a new token; redeem removes expired entries, looks the token up
 * and checks the viewer. Because the table is an insertion-ordered LinkedHashMap, the oldest token
 * is always its first key. The clock is a constructor argument, so expiry follows whatever
 * nanosecond counter is supplied.
 */
package io.github.garmerio.menu.api;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Shared inventory click-protocol token service.
 *
 * <p>Each rendered menu item carries an opaque token whose entry maps back
 * to a {@link MenuAction}; for one-time tokens the entry is removed on first
 * redemption so that a replayed packet cannot re-trigger an action.
 *
 * <p><b>Bounded storage.</b> The token table is capped at {@code maxTokens}
 * entries (default 256) and each token carries a TTL. When the cap is
 * reached the oldest token is evicted, and tokens past their TTL are
 * evicted on issue, redemption and counting.
 *
 * <p><b>Concurrency.</b> All token-table access is {@code synchronized} on
 * the service instance. A one-time token cannot be redeemed twice because
 * redemption removes the entry inside the same critical section that
 * verifies it.
 */
public final class MenuTokenService {

    /**
     * Default cap on concurrent live tokens across all viewers.
     */
    public static final int DEFAULT_MAX_TOKENS = 256;

    /**
     * Default token TTL.
     */
    public static final Duration DEFAULT_TTL = Duration.ofMinutes(5);

    private final SecureRandom random = new SecureRandom();
    private final int maxTokens;
    /**
     * Kept in nanoseconds to match nanoClock; the default five minutes is 300,000,000,000.
     */
    private final long ttlNanos;
    private final LongSupplier nanoClock;
    /**
     * Insertion order means iteration starts at the earliest issued token still present, which the
     * cap eviction in issue relies on.
     */
    private final LinkedHashMap<String, TokenEntry> tokens = new LinkedHashMap<>();

    public MenuTokenService() {
        this(DEFAULT_MAX_TOKENS, DEFAULT_TTL, System::nanoTime);
    }

    public MenuTokenService(int maxTokens, Duration ttl, LongSupplier nanoClock) {
        if (maxTokens < 1) {
            throw new IllegalArgumentException("maxTokens must be >= 1, got " + maxTokens);
        }
        Objects.requireNonNull(ttl, "ttl");
        if (ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("ttl must be positive, got " + ttl);
        }
        this.maxTokens = maxTokens;
        this.ttlNanos = ttl.toNanos();
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
    }

    /**
     * Issue a one-time token for the given viewer + action.
     *
     * @return opaque hex token string.
     */
    public String issue(UUID viewer, MenuAction action) {
        return issue(viewer, action, true);
    }

    /**
     * Issue a token for the given viewer + action.
     *
     * <p>{@code oneTime = true} means the token is invalidated on first
     * redemption. With {@code oneTime = false} the token stays valid until
     * it expires, is evicted or is invalidated.
     */
    public synchronized String issue(UUID viewer, MenuAction action, boolean oneTime) {
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(action, "action");
        long now = this.nanoClock.getAsLong();
        evictExpired(now);
        // maxTokens is at least 1, so this frees room for exactly one new entry; with the default
        // cap of 256 and 256 live tokens, the first key is removed and the new one brings the
        // count back to 256.
        while (tokens.size() >= this.maxTokens) {
            Iterator<String> it = tokens.keySet().iterator();
            if (!it.hasNext()) {
                break;
            }
            it.next();
            it.remove();
        }
        // 12 random bytes format to a 24-character lowercase hex string.
        byte[] bytes = new byte[12];
        this.random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        // Expiry is fixed at issue time from the same now value used for eviction, and redeeming
        // never extends it.
        tokens.put(token, new TokenEntry(viewer, action, now + this.ttlNanos, oneTime));
        return token;
    }

    /**
     * Redeem a token. If {@code oneTime} was true on issue, the token is
     * removed on this call. Returns the action only when the redeeming
     * {@code viewer} matches the issuing viewer.
     */
    public synchronized Optional<MenuAction> redeem(UUID viewer, String token) {
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(token, "token");
        long now = this.nanoClock.getAsLong();
        evictExpired(now);
        TokenEntry entry = tokens.get(token);
        if (entry == null) {
            return Optional.empty();
        }
        // A token presented by another viewer returns empty and stays in place, one-time tokens
        // included, so the issuing viewer can still redeem it.
        if (!entry.viewer().equals(viewer)) {
            return Optional.empty();
        }
        if (entry.oneTime()) {
            tokens.remove(token);
        }
        return Optional.of(entry.action());
    }

    /**
     * Drop every token issued to {@code viewer}.
     */
    public synchronized void invalidateViewer(UUID viewer) {
        Objects.requireNonNull(viewer, "viewer");
        tokens.entrySet().removeIf(e -> e.getValue().viewer().equals(viewer));
    }

    /**
     * Drop every token.
     */
    public synchronized void invalidateAll() {
        tokens.clear();
    }

    /**
     * Number of live tokens.
     */
    public synchronized int activeTokenCount() {
        // Expired entries are removed first, so the count covers only tokens redeem would still
        // accept.
        evictExpired(this.nanoClock.getAsLong());
        return tokens.size();
    }

    private void evictExpired(long now) {
        Iterator<Map.Entry<String, TokenEntry>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TokenEntry> entry = it.next();
            // Compares by difference, the usual way to order System.nanoTime values so the test
            // holds even if the counter wraps; a token counts as expired from its exact expiry
            // instant onward.
            if (now - entry.getValue().expiresAtNanos() >= 0L) {
                it.remove();
            }
        }
    }

    private record TokenEntry(UUID viewer, MenuAction action, long expiresAtNanos, boolean oneTime) {
    }
}
