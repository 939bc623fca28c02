/*
 * Keeps one viewer's menu state: a bounded back-stack of descriptor and page pairs, and named
 * scopes of staged key-value selections. Every method that touches either structure is
 * synchronized on the session, so calls from different threads are applied one at a time. The
 * newest navigation entry is always at the head of the deque; push, pop and setCurrentPageIndex
 * change that head and the other getters only peek at it. A staged scope exists only while it
 * holds at least one entry.
 */
package io.github.garmerio.menu.api;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Thread-safe navigation session for a single viewer.
 *
 * <p>It tracks the navigation history so that {@code back} actions can unwind to earlier menus
 * without recreating descriptors. The history depth is bounded by {@code maxHistoryDepth}.
 *
 * <p><strong>Staged-state carts.</strong> Sessions also hold player-scoped selection accumulators
 * keyed by a free-form scope name. Values are arbitrary opaque strings; ordering inside a scope is
 * preserved. Each click can append an entry, and downstream actions can read the accumulated
 * selection and either commit it or clear it. Scopes are independent so two concurrent
 * multi-select menus do not bleed into each other.
 */
public final class MenuSession {

    private final UUID viewer;
    /**
     * Fixed at construction; always at least 1, and 32 with the one-argument constructor.
     */
    private final int maxHistoryDepth;
    /**
     * Used as a stack: push and peek act on the head, the newest entry, and removeLast drops the
     * tail, the oldest, when the depth limit is reached.
     */
    private final Deque<NavigationEntry> history = new ArrayDeque<>();
    /**
     * Outer map keyed by scope name; each inner LinkedHashMap keeps its keys in the order they
     * were first staged.
     */
    private final Map<String, LinkedHashMap<String, String>> stagedByScope = new LinkedHashMap<>();

    public MenuSession(UUID viewer) {
        this(viewer, 32);
    }

    public MenuSession(UUID viewer, int maxHistoryDepth) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
        if (maxHistoryDepth < 1) {
            throw new IllegalArgumentException("maxHistoryDepth must be >= 1, got " + maxHistoryDepth);
        }
        this.maxHistoryDepth = maxHistoryDepth;
    }

    public UUID viewer() {
        return this.viewer;
    }

    /**
     * Push a navigation entry. If the stack already holds its maximum depth, the oldest entry is
     * dropped so deep back-stacks do not grow without bound.
     */
    public synchronized NavigationEntry push(MenuDescriptor descriptor, int pageIndex) {
        Objects.requireNonNull(descriptor, "descriptor");
        // Clamps into the descriptor's page range instead of throwing; with 3 pages, 7 becomes 2
        // and -4 becomes 0. Pages are never empty, so the upper bound is at least 0.
        int clamped = Math.max(0, Math.min(pageIndex, descriptor.pages().size() - 1));
        NavigationEntry entry = new NavigationEntry(descriptor, clamped);
        // With depth 32 and 32 entries already held, the oldest one is removed and the push brings
        // the size back to 32.
        while (history.size() >= this.maxHistoryDepth) {
            history.removeLast();
        }
        history.push(entry);
        return entry;
    }

    /**
     * Remove the top navigation entry and return the entry now on top. Returns
     * {@link Optional#empty()} if the stack was empty or is empty afterwards.
     */
    public synchronized Optional<NavigationEntry> pop() {
        if (history.isEmpty()) {
            return Optional.empty();
        }
        // The popped entry is discarded and the caller gets the one beneath it, the menu a back
        // action re-renders; popping the last entry empties the stack and returns empty.
        history.pop();
        return Optional.ofNullable(history.peek());
    }

    public synchronized Optional<NavigationEntry> current() {
        return Optional.ofNullable(history.peek());
    }

    public synchronized Optional<MenuDescriptor> currentDescriptor() {
        NavigationEntry top = history.peek();
        return top == null ? Optional.empty() : Optional.of(top.descriptor());
    }

    public synchronized int currentPageIndex() {
        NavigationEntry top = history.peek();
        // 0 is also the answer for an empty session, so this cannot tell no menu from the first
        // page; current() can.
        return top == null ? 0 : top.pageIndex();
    }

    public synchronized NavigationEntry setCurrentPageIndex(int pageIndex) {
        NavigationEntry top = history.peek();
        if (top == null) {
            throw new IllegalStateException("No active MenuDescriptor in session for viewer " + this.viewer);
        }
        // Unlike push, a negative index throws instead of being clamped, while a too-large index
        // is still clamped to the last page.
        if (pageIndex < 0) {
            throw new IllegalArgumentException("pageIndex must be >= 0, got " + pageIndex);
        }
        int clamped = Math.min(pageIndex, top.descriptor().pages().size() - 1);
        NavigationEntry updated = new NavigationEntry(top.descriptor(), clamped);
        // Pop, push to replace top
        history.pop();
        history.push(updated);
        return updated;
    }

    public synchronized boolean canGoBack() {
        // True only when a pop would still leave an entry to show.
        return history.size() > 1;
    }

    public synchronized int historyDepth() {
        return history.size();
    }

    public synchronized void clearHistory() {
        history.clear();
    }

    // --- staged-state carts --------------------------------------------------

    /**
     * Append (or overwrite) a staged entry inside {@code scopeName}. An existing entry with the
     * same {@code key} has its value replaced and keeps its position, so callers can treat
     * {@code key} as the entry's identity.
     */
    public synchronized void stage(String scopeName, String key, String value) {
        Objects.requireNonNull(scopeName, "scopeName");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        if (scopeName.isEmpty()) {
            throw new IllegalArgumentException("scopeName must not be empty");
        }
        if (key.isEmpty()) {
            throw new IllegalArgumentException("key must not be empty");
        }
        // computeIfAbsent creates the scope on first use; put on an existing key replaces the
        // value without moving the key in LinkedHashMap order.
        stagedByScope.computeIfAbsent(scopeName, ignored -> new LinkedHashMap<>()).put(key, value);
    }

    /**
     * Remove a staged entry. Returns {@code true} when the entry existed and was removed.
     */
    public synchronized boolean unstage(String scopeName, String key) {
        Objects.requireNonNull(scopeName, "scopeName");
        Objects.requireNonNull(key, "key");
        LinkedHashMap<String, String> cart = stagedByScope.get(scopeName);
        if (cart == null) {
            return false;
        }
        boolean removed = cart.remove(key) != null;
        // Removing a scope's last entry removes the scope as well, keeping the no-empty-scopes
        // rule.
        if (cart.isEmpty()) {
            stagedByScope.remove(scopeName);
        }
        return removed;
    }

    /**
     * Immutable snapshot of a scope's staged entries in insertion order. Returns an empty map
     * when the scope has no entries.
     */
    public synchronized Map<String, String> stagedValues(String scopeName) {
        Objects.requireNonNull(scopeName, "scopeName");
        LinkedHashMap<String, String> cart = stagedByScope.get(scopeName);
        if (cart == null || cart.isEmpty()) {
            return Map.of();
        }
        // The copy detaches the snapshot, so later stage or unstage calls do not change a map
        // already returned.
        return Collections.unmodifiableMap(new LinkedHashMap<>(cart));
    }

    public synchronized boolean hasStagedChanges(String scopeName) {
        Objects.requireNonNull(scopeName, "scopeName");
        LinkedHashMap<String, String> cart = stagedByScope.get(scopeName);
        return cart != null && !cart.isEmpty();
    }

    /**
     * Empty a scope and return the previous contents as an immutable snapshot.
     */
    public synchronized Map<String, String> clearStaged(String scopeName) {
        Objects.requireNonNull(scopeName, "scopeName");
        // Removing the scope empties it and yields its contents in one synchronized step, so no
        // stage call can land between reading and clearing.
        LinkedHashMap<String, String> removed = stagedByScope.remove(scopeName);
        if (removed == null || removed.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(removed));
    }

    /**
     * Drop every staged scope.
     */
    public synchronized void clearAllStaged() {
        stagedByScope.clear();
    }

    public record NavigationEntry(MenuDescriptor descriptor, int pageIndex) {
        /**
         * Checked again here so neither setCurrentPageIndex nor outside callers can build an entry
         * pointing past the descriptor's last page.
         */
        public NavigationEntry {
            Objects.requireNonNull(descriptor, "descriptor");
            if (pageIndex < 0 || pageIndex >= descriptor.pages().size()) {
                throw new IllegalArgumentException(
                    "pageIndex out of bounds: " + pageIndex + " (pages=" + descriptor.pages().size() + ")"
                );
            }
        }
    }
}
