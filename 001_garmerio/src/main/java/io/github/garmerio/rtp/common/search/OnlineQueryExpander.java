/*
 * Finds related words for a single search token through a pluggable remote fetcher and caches them
 * per token, with one TTL for results that have terms and a shorter one for empty (negative)
 * results, optionally mirrored to a tab-separated file. Callers use getCachedOrScheduleAsync,
 * which never blocks, or expandWithBoundedWait, which waits a limited time. Both sanitize the
 * token, check the cache, and on a miss or expiry start at most one fetch per token, tracked in
 * inFlight and run on a shared two-thread pool. A finished fetch caps its terms at eight, stores
 * them, rewrites the file and completes the future. Network lookups happen only while
 * onlineFetchEnabled is true; LongAdder counters feed stats().
 */
package io.github.garmerio.rtp.common.search;

import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Async on-demand related-term lookup with token TTL cache + optional disk persistence.
 */
public final class OnlineQueryExpander {

    /**
     * The sanitized token is URL-encoded and appended directly to this prefix, so it becomes the
     * value of the last query parameter.
     */
    public static final String DEFAULT_DATAMUSE_ENDPOINT = "https://api.datamuse.com/words?max=8&ml=";
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, applied to entries that have terms.
     */
    public static final long DEFAULT_POSITIVE_TTL_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * One hour (3,600,000 ms), applied to negative entries, so tokens with no results are retried
     * sooner.
     */
    public static final long DEFAULT_NEGATIVE_TTL_MS = 60L * 60L * 1000L;
    public static final int DEFAULT_MAX_ENTRIES = 1024;
    private static final Logger FALLBACK_LOGGER = Logger.getLogger("RTP");

    /**
     * A letter or digit followed by 1 to 23 letters, digits, underscores or hyphens, giving 2 to
     * 24 characters, the same bounds sanitizeToken checks first. Commas and tabs can never pass,
     * which keeps the cache file's separators unambiguous.
     */
    private static final Pattern SAFE_QUERY_TOKEN_RE = Pattern.compile("^[\\p{L}a-z0-9][\\p{L}a-z0-9_-]{1,23}$");
    /**
     * Pulls "word" string values of 2 to 32 quote-free characters out of the raw response text
     * instead of parsing it as JSON.
     */
    private static final Pattern DATAMUSE_WORD_RE = Pattern.compile("\"word\"\\s*:\\s*\"([^\"]{2,32})\"");
    /**
     * Shared by every instance; daemon threads do not keep the JVM alive, and with two threads any
     * further fetches wait in the pool's queue.
     */
    private static final ExecutorService DEFAULT_ASYNC_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "leaf-online-query-expander");
        t.setDaemon(true);
        return t;
    });
    /**
     * Online fetching is off here, so the default instance makes no network calls until
     * setOnlineFetchEnabled(true). Building it at class initialisation already loads any existing
     * file at the default path.
     */
    private static final OnlineQueryExpander DEFAULT_INSTANCE = new OnlineQueryExpander(
        defaultCacheFilePath(),
        DEFAULT_POSITIVE_TTL_MS,
        DEFAULT_NEGATIVE_TTL_MS,
        DEFAULT_MAX_ENTRIES,
        false,
        OnlineQueryExpander::fetchFromDatamuseHttp
    );

    private final Path cacheFile;
    private final long positiveTtlMs;
    private final long negativeTtlMs;
    private final int maxEntries;
    /**
     * Volatile, so a toggle made on one thread is seen by lookups and fetch scheduling on other
     * threads.
     */
    private volatile boolean onlineFetchEnabled;
    private final RemoteWordFetcher fetcher;

    /**
     * Implementations may throw IOException; scheduleAsyncFetch logs that, or any
     * RuntimeException, and keeps earlier terms if the token has them, else caches a negative
     * entry.
     */
    @FunctionalInterface
    public interface RemoteWordFetcher {
        @NotNull Set<String> fetchRelatedWords(@NotNull String token) throws IOException;
    }

    public record CachedExpansionEntry(
        @NotNull String queryToken,
        @NotNull Set<String> expandedTerms,
        long fetchedAtEpochMs,
        boolean negativeHit
    ) {
        /**
         * Copies the terms into an insertion-ordered unmodifiable set, so later changes to the
         * caller's collection do not reach the cache.
         */
        public CachedExpansionEntry {
            Objects.requireNonNull(queryToken, "queryToken");
            Objects.requireNonNull(expandedTerms, "expandedTerms");
            expandedTerms = Collections.unmodifiableSet(new LinkedHashSet<>(expandedTerms));
        }

        /**
         * Strictly greater than the TTL: with fetchedAt 1000 and a negative TTL of 500, time 1500
         * is still fresh and 1501 is expired. A clock earlier than fetchedAt gives a negative age,
         * so the entry counts as fresh.
         */
        public boolean isExpired(long nowEpochMs, long positiveTtlMs, long negativeTtlMs) {
            long ttl = negativeHit ? negativeTtlMs : positiveTtlMs;
            return nowEpochMs - fetchedAtEpochMs > ttl;
        }

        @NotNull
        public String queryToken() {
            return queryToken;
        }

        @NotNull
        public Set<String> expandedTerms() {
            return expandedTerms;
        }
    }

    public record CacheStats(
        long cacheHits,
        long staleHitsServed,
        long cacheMisses,
        long ttlInvalidations,
        long diskEntriesLoaded,
        long diskFlushes,
        long networkFetches,
        int activeEntries
    ) {
    }

    /**
     * Keyed by the sanitized token, the same key used for inFlight and written to disk.
     */
    private final Map<String, CachedExpansionEntry> cache = new ConcurrentHashMap<>();
    /**
     * Holds one future per token being fetched, so concurrent callers share a single network
     * request.
     */
    private final Map<String, CompletableFuture<Set<String>>> inFlight = new ConcurrentHashMap<>();
    private final LongAdder cacheHits = new LongAdder();
    private final LongAdder staleHitsServed = new LongAdder();
    private final LongAdder cacheMisses = new LongAdder();
    private final LongAdder ttlInvalidations = new LongAdder();
    private final LongAdder diskEntriesLoaded = new LongAdder();
    private final LongAdder diskFlushes = new LongAdder();
    private final LongAdder networkFetches = new LongAdder();

    public OnlineQueryExpander(
        @Nullable Path cacheFile,
        long positiveTtlMs,
        long negativeTtlMs,
        int maxEntries,
        boolean onlineFetchEnabled,
        @NotNull RemoteWordFetcher fetcher
    ) {
        this.cacheFile = cacheFile;
        // Floors stop tiny or negative settings: a positive TTL of 0 becomes 1000 ms, a negative
        // TTL of 0 becomes 500 ms, and maxEntries 0 becomes 16.
        this.positiveTtlMs = Math.max(1000L, positiveTtlMs);
        this.negativeTtlMs = Math.max(500L, negativeTtlMs);
        this.maxEntries = Math.max(16, maxEntries);
        this.onlineFetchEnabled = onlineFetchEnabled;
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        // The file is read whether or not online fetching is enabled, so persisted results serve
        // lookups even offline.
        if (this.cacheFile != null) {
            loadFromDisk(System.currentTimeMillis());
        }
    }

    @NotNull
    public static OnlineQueryExpander defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public void setOnlineFetchEnabled(boolean enabled) {
        this.onlineFetchEnabled = enabled;
    }

    public boolean isOnlineFetchEnabled() {
        return onlineFetchEnabled;
    }

    @Nullable
    public Path cacheFile() {
        return cacheFile;
    }

    @NotNull
    public static String sanitizeToken(@Nullable String rawToken) {
        // Returns "" for anything rejected, and every caller treats "" as no token. For example, "
        // Hello " becomes "hello" and passes, while "a" or a 25-character string is rejected.
        // Lowercasing comes before the pattern check, so the check sees the lowercase form.
        if (rawToken == null || rawToken.isBlank()) return "";
        String trimmed = rawToken.trim().toLowerCase(Locale.ROOT);
        if (trimmed.length() < 2 || trimmed.length() > 24) return "";
        if (!SAFE_QUERY_TOKEN_RE.matcher(trimmed).matches()) return "";
        return SearchThesaurus.normalizeUnicodeToken(trimmed);
    }

    /**
     * Never waits on the network. A fresh entry returns its terms. An expired entry schedules a
     * refresh when online, or is removed when offline; its old terms are still returned if
     * non-empty. A miss returns empty after scheduling, so only a later call sees that fetch's
     * result.
     */
    @NotNull
    public Set<String> getCachedOrScheduleAsync(@Nullable String rawToken, long nowEpochMs) {
        String token = sanitizeToken(rawToken);
        if (token.isEmpty()) return Set.of();

        CachedExpansionEntry entry = cache.get(token);
        if (entry != null) {
            if (!entry.isExpired(nowEpochMs, positiveTtlMs, negativeTtlMs)) {
                cacheHits.increment();
                return entry.expandedTerms();
            }

            ttlInvalidations.increment();
            // remove(token, entry) removes only this exact stale entry, so a newer entry written
            // meanwhile by a fetch survives.
            if (onlineFetchEnabled) scheduleAsyncFetch(token, nowEpochMs);
            else cache.remove(token, entry);

            // Stale negative or empty entries return nothing and are not counted as stale hits.
            if (entry.negativeHit() || entry.expandedTerms().isEmpty()) return Set.of();
            staleHitsServed.increment();
            return entry.expandedTerms();
        }

        cacheMisses.increment();
        if (onlineFetchEnabled) scheduleAsyncFetch(token, nowEpochMs);
        return Set.of();
    }

    /**
     * Waits at most maxWaitMs for the shared fetch. On timeout, failure or interruption it returns
     * the previous terms if the expired entry was positive, otherwise empty. A timed-out fetch
     * keeps running and fills the cache later. Offline, any expired entry is removed outright and
     * empty is returned.
     */
    @NotNull
    public Set<String> expandWithBoundedWait(@Nullable String rawToken, long maxWaitMs, long nowEpochMs) {
        String token = sanitizeToken(rawToken);
        if (token.isEmpty()) return Set.of();

        CachedExpansionEntry entry = cache.get(token);
        if (entry != null && !entry.isExpired(nowEpochMs, positiveTtlMs, negativeTtlMs)) {
            cacheHits.increment();
            return entry.expandedTerms();
        }

        if (entry != null) {
            ttlInvalidations.increment();
        } else {
            cacheMisses.increment();
        }

        if (!onlineFetchEnabled) {
            cache.remove(token);
            return Set.of();
        }

        CompletableFuture<Set<String>> fut = scheduleAsyncFetch(token, nowEpochMs);
        // A zero or negative wait only schedules the fetch and answers from the old entry, like
        // the non-blocking path.
        if (maxWaitMs <= 0L) return (entry != null && !entry.negativeHit()) ? entry.expandedTerms() : Set.of();

        try {
            return fut.get(maxWaitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that get() cleared, so the caller's thread still sees
            // the interruption.
            Thread.currentThread().interrupt();
            logFine("OnlineQueryExpander bounded wait interrupted for token '" + token + "'", ex);
            return (entry != null && !entry.negativeHit()) ? entry.expandedTerms() : Set.of();
        } catch (Exception ex) {
            logFine("OnlineQueryExpander bounded wait timed out or failed for token '" + token + "'", ex);
            return (entry != null && !entry.negativeHit()) ? entry.expandedTerms() : Set.of();
        }
    }

    /**
     * Sanitizes the token and each term, dropping rejects and the token itself; if nothing
     * remains, the entry is stored as negative. Unlike fetched results, terms are not capped at
     * eight. The file is rewritten on every call.
     */
    public void putCacheEntry(@NotNull String rawToken, @NotNull Collection<String> expandedTerms, long fetchedAtEpochMs) {
        String token = sanitizeToken(rawToken);
        if (token.isEmpty()) return;
        Set<String> sanitizedTerms = new LinkedHashSet<>();
        for (String term : expandedTerms) {
            String clean = sanitizeToken(term);
            if (!clean.isEmpty() && !clean.equals(token)) sanitizedTerms.add(clean);
        }
        enforceCapacity();
        CachedExpansionEntry entry = new CachedExpansionEntry(token, sanitizedTerms, fetchedAtEpochMs, sanitizedTerms.isEmpty());
        cache.put(token, entry);
        flushToDisk();
    }

    /**
     * Uses remove(key, value), so an entry replaced by a fresh fetch during the scan is neither
     * removed nor counted. The file is rewritten only if something was removed.
     */
    public int evictExpired(long nowEpochMs) {
        int removed = 0;
        for (Map.Entry<String, CachedExpansionEntry> e : cache.entrySet()) {
            CachedExpansionEntry entry = e.getValue();
            if (entry != null && entry.isExpired(nowEpochMs, positiveTtlMs, negativeTtlMs)) {
                if (cache.remove(e.getKey(), entry)) {
                    removed++;
                    ttlInvalidations.increment();
                }
            }
        }
        if (removed > 0) flushToDisk();
        return removed;
    }

    /**
     * Each line is token, epoch ms, negative flag and comma-separated terms, separated by tabs;
     * blank lines and lines starting with '#' are skipped. Splitting with -1 keeps a trailing
     * empty terms field, so negative lines still have four parts. Lines with a bad token or
     * timestamp are skipped.
     */
    public synchronized int loadFromDisk(long nowEpochMs) {
        if (cacheFile == null || !Files.isRegularFile(cacheFile)) return 0;
        int loaded = 0;
        try {
            List<String> lines = Files.readAllLines(cacheFile, StandardCharsets.UTF_8);
            for (String rawLine : lines) {
                if (rawLine == null || rawLine.isBlank() || rawLine.startsWith("#")) continue;
                String[] parts = rawLine.split("\t", -1);
                if (parts.length < 4) continue;
                String token = sanitizeToken(parts[0]);
                if (token.isEmpty()) continue;
                long fetchedAt;
                try {
                    fetchedAt = Long.parseLong(parts[1].trim());
                } catch (NumberFormatException ex) {
                    logFine("Skipping malformed timestamp in OnlineQueryExpander cache file", ex);
                    continue;
                }
                // Accepts "1", as flushToDisk writes it, and also "true" in any case.
                boolean neg = "1".equals(parts[2].trim()) || Boolean.parseBoolean(parts[2].trim());
                Set<String> terms = new LinkedHashSet<>();
                if (!parts[3].isBlank()) {
                    for (String item : parts[3].split(",")) {
                        String clean = sanitizeToken(item);
                        if (!clean.isEmpty() && !clean.equals(token)) terms.add(clean);
                    }
                }
                CachedExpansionEntry entry = new CachedExpansionEntry(token, terms, fetchedAt, neg || terms.isEmpty());
                // Only expired negative entries are dropped; expired positive entries load and are
                // then served stale. A fetchedAt later than now is kept. With the negative TTL at
                // 3,600,000, a line fetched at 0 read at 3,600,001 is skipped.
                if (entry.negativeHit() && nowEpochMs >= fetchedAt && entry.isExpired(nowEpochMs, positiveTtlMs, negativeTtlMs)) {
                    ttlInvalidations.increment();
                    continue;
                }
                // Once the map holds maxEntries, later lines are skipped, including lines that
                // would replace a token already loaded.
                if (cache.size() < maxEntries) {
                    cache.put(token, entry);
                    loaded++;
                }
            }
            diskEntriesLoaded.add(loaded);
        } catch (IOException ex) {
            logFine("Failed to read OnlineQueryExpander cache file " + cacheFile, ex);
        }
        return loaded;
    }

    /**
     * Writes a full snapshot with keys sorted, so output is stable, to a ".tmp" sibling, then
     * moves it over the real file. If the filesystem rejects an atomic move, a plain replacing
     * move follows. Synchronized, so concurrent flushes from fetch threads never write the temp
     * file at once.
     */
    public synchronized void flushToDisk() {
        if (cacheFile == null) return;
        try {
            Path parent = cacheFile.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            StringBuilder sb = new StringBuilder(1024);
            sb.append("# Leaf OnlineQueryExpander TTL Cache (token\\tfetchedAtEpochMs\\tnegativeHit\\tterms)\n");
            List<String> keys = new ArrayList<>(cache.keySet());
            Collections.sort(keys);
            for (String k : keys) {
                CachedExpansionEntry e = cache.get(k);
                if (e == null) continue;
                sb.append(e.queryToken()).append('\t')
                    .append(e.fetchedAtEpochMs()).append('\t')
                    .append(e.negativeHit() ? '1' : '0').append('\t')
                    .append(String.join(",", e.expandedTerms())).append('\n');
            }
            Path tmpFile = cacheFile.resolveSibling(cacheFile.getFileName().toString() + ".tmp");
            Files.writeString(tmpFile, sb.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            try {
                Files.move(tmpFile, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException moveEx) {
                Files.move(tmpFile, cacheFile, StandardCopyOption.REPLACE_EXISTING);
            }
            diskFlushes.increment();
        } catch (IOException ex) {
            logFine("Failed to flush OnlineQueryExpander cache file " + cacheFile, ex);
        }
    }

    /**
     * Clears the map and counters only; the file is untouched. Running fetches still finish and
     * add their result, and their inFlight removal then has nothing to match.
     */
    public void clear() {
        cache.clear();
        inFlight.clear();
        cacheHits.reset(); staleHitsServed.reset(); cacheMisses.reset();
        ttlInvalidations.reset(); diskEntriesLoaded.reset(); diskFlushes.reset();
        networkFetches.reset();
    }

    @NotNull
    public CacheStats stats() {
        return new CacheStats(
            cacheHits.sum(), staleHitsServed.sum(), cacheMisses.sum(),
            ttlInvalidations.sum(), diskEntriesLoaded.sum(), diskFlushes.sum(),
            networkFetches.sum(), cache.size()
        );
    }

    /**
     * putIfAbsent makes the first caller's future the only one, and later callers get that same
     * future. The entry is stored under the timestamp given by the scheduling caller, not the
     * completion time. The cache is updated before inFlight is cleared and the future completed,
     * so a waiter woken by completion finds the new entry.
     */
    private CompletableFuture<Set<String>> scheduleAsyncFetch(String token, long nowEpochMs) {
        CompletableFuture<Set<String>> created = new CompletableFuture<>();
        CompletableFuture<Set<String>> existing = inFlight.putIfAbsent(token, created);
        if (existing != null) return existing;
        DEFAULT_ASYNC_EXECUTOR.execute(() -> {
            try {
                networkFetches.increment();
                Set<String> sanitized = new LinkedHashSet<>();
                try {
                    Set<String> rawWords = fetcher.fetchRelatedWords(token);
                    for (String w : rawWords) {
                        String clean = sanitizeToken(w);
                        if (clean.isEmpty() || clean.equals(token)) continue;
                        sanitized.add(clean);
                        if (sanitized.size() >= 8) break;
                    }
                } catch (IOException | RuntimeException ex) {
                    logFine("OnlineQueryExpander remote fetch failed for token '" + token + "'", ex);
                    CachedExpansionEntry previous = cache.get(token);
                    if (previous != null && !previous.negativeHit() && !previous.expandedTerms().isEmpty()) {
                        inFlight.remove(token, created);
                        created.complete(previous.expandedTerms());
                        return;
                    }
                }
                enforceCapacity();
                Set<String> immutable = Collections.unmodifiableSet(sanitized);
                cache.put(token, new CachedExpansionEntry(token, immutable, nowEpochMs, immutable.isEmpty()));
                flushToDisk();
                inFlight.remove(token, created);
                created.complete(immutable);
            } catch (Throwable t) {
                inFlight.remove(token, created);
                created.completeExceptionally(t);
            }
        });
        return created;
    }

    /**
     * Logs at WARNING through the current ServerAccessors accessor, or through the "RTP" logger
     * when none is set.
     */
    private static void logFine(String msg, Throwable ex) {
        ServerAccessor accessor = ServerAccessors.get();
        if (accessor != null) {
            accessor.log(java.util.logging.Level.WARNING, msg, ex);
        } else {
            FALLBACK_LOGGER.log(Level.WARNING, msg, ex);
        }
    }

    /**
     * Runs before each put and removes one entry with the smallest fetchedAt when the map is full.
     * A linear scan is used, and the eviction also happens when the put then replaces an existing
     * key.
     */
    private void enforceCapacity() {
        if (cache.size() < maxEntries) return;
        String oldestKey = null;
        long oldestTs = Long.MAX_VALUE;
        for (Map.Entry<String, CachedExpansionEntry> e : cache.entrySet()) {
            if (e.getValue().fetchedAtEpochMs() < oldestTs) {
                oldestTs = e.getValue().fetchedAtEpochMs();
                oldestKey = e.getKey();
            }
        }
        if (oldestKey != null) cache.remove(oldestKey);
    }

    /**
     * Falls back to "/tmp" when the temp-dir property is unset. A null result leaves the default
     * instance with no persistence.
     */
    private static Path defaultCacheFilePath() {
        try {
            String tmpDir = System.getProperty("java.io.tmpdir", "/tmp");
            return Path.of(tmpDir, "leaf-search-cache", "online-query-expansions.tsv");
        } catch (Exception ex) {
            logFine("Failed to resolve default OnlineQueryExpander cache path", ex);
            return null;
        }
    }

    /**
     * With an 800 ms connect timeout and a 1000 ms read timeout, a stalled request holds a pool
     * thread for roughly 1.8 s at most. Any non-200 status gives an empty set, which is cached as
     * negative; disconnect runs on every path.
     */
    @NotNull
    static Set<String> fetchFromDatamuseHttp(@NotNull String sanitizedToken) throws IOException {
        String encoded = URLEncoder.encode(sanitizedToken, StandardCharsets.UTF_8);
        URI uri = URI.create(DEFAULT_DATAMUSE_ENDPOINT + encoded);
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(800);
        conn.setReadTimeout(1000);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int status = conn.getResponseCode();
            if (status != 200) return Set.of();
            try (InputStream in = conn.getInputStream()) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return parseDatamuseWordsJson(json);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Stops after eight accepted words; rejected matches do not count toward the limit. For
     * example, a response with "word":"fast" yields "fast", while a one-letter word never matches
     * the pattern.
     */
    @NotNull
    static Set<String> parseDatamuseWordsJson(@Nullable String json) {
        if (json == null || json.isBlank()) return Set.of();
        Set<String> words = new LinkedHashSet<>();
        Matcher m = DATAMUSE_WORD_RE.matcher(json);
        while (m.find() && words.size() < 8) {
            String w = sanitizeToken(m.group(1));
            if (!w.isEmpty()) words.add(w);
        }
        return Collections.unmodifiableSet(words);
    }
}
