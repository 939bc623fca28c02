/*
 * Defines the closed set of lifecycle stages an effect can target, each with a lowercase text
 * token and a flag for whether it is dispatched at runtime. fromToken maps raw text back to a
 * stage by comparing it against every constant's token. tokens exposes the same vocabulary as a
 * precomputed, ordered, read-only set.
 */
package io.github.garmerio.effectsapi.common;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Lifecycle stages a normalized effect declaration may target.
 *
 * <p>Stages are stable canonical tokens — see
 * {@link #token()} for the on-the-wire name. Tokens are spelled
 * lowercase with no separators.
 */
public enum EffectStage {

    /** First time a player joins the world. */
    FIRSTJOIN(false),

    /** Any join (first or re-join). */
    JOIN(false),

    /** Right before the consumer's setup pipeline runs. */
    PRESETUP(true),

    /** Right after the consumer's setup pipeline completes. */
    POSTSETUP(true),

    /** Right before the world is loaded. */
    PRELOAD(true),

    /** Right after the world finishes loading. */
    POSTLOAD(true),

    /** Right before the player is teleported to the world. */
    PRETELEPORT(true),

    /** Right after the player is teleported to the world. */
    POSTTELEPORT(true),

    /** When the consumer cancels the in-progress operation. */
    CANCEL(true),

    /** When the world is pushed onto a player's queue. */
    QUEUEPUSH(true),

    /** When the world is popped off a player's queue. */
    QUEUEPOP(true),

    /** At player death. */
    DEATH(true);

    /**
     * Set once per constant from its constructor argument, and false only for FIRSTJOIN and JOIN.
     */
    private final boolean dispatched;

    EffectStage(boolean dispatched) {
        this.dispatched = dispatched;
    }

    /**
     * Stable on-the-wire token associated with this stage (the constant name
     * in lowercase, no separators).
     */
    public String token() {
        // Derived from the constant name, so renaming a constant changes its token: PRETELEPORT
        // yields "preteleport". Locale.ROOT keeps the lowercasing independent of the default
        // locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether this stage's effect is dispatched at runtime. Every stage except
     * {@link #FIRSTJOIN} and {@link #JOIN} is dispatched.
     */
    public boolean dispatched() {
        return dispatched;
    }

    /**
     * Resolves a canonical stage from a raw token.
     *
     * <p>Returns {@code Optional.empty()} for {@code null} input or any token
     * not in the closed vocabulary returned by {@link #tokens()}. Matching is
     * case-insensitive and whitespace-tolerant ({@code "PRELOAD"},
     * {@code "PreLoad"}, and {@code " preload "} all resolve to
     * {@code PRELOAD}).
     *
     * @param token raw stage token; may be {@code null}
     * @return the canonical stage, or empty if {@code token} is absent or unknown
     */
    public static Optional<EffectStage> fromToken(String token) {
        if (token == null) {
            return Optional.empty();
        }
        // Trimming and lowercasing first turns " PreLoad " into "preload". A blank string
        // normalizes to empty and matches no stage.
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        // A linear scan over all constants, returning the first whose token equals the normalized
        // input.
        for (EffectStage stage : values()) {
            if (stage.token().equals(normalized)) {
                return Optional.of(stage);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the closed vocabulary of stage tokens, in declaration order.
     *
     * @return set of accepted tokens (lowercase, no separators)
     */
    public static Set<String> tokens() {
        return TOKENS;
    }

    /**
     * Built once in the static block below, which runs after every constant is constructed, so
     * values() is complete there.
     */
    private static final Set<String> TOKENS;

    static {
        // LinkedHashSet keeps declaration order, from "firstjoin" through "death".
        Set<String> tokens = new LinkedHashSet<>();
        for (EffectStage stage : values()) {
            tokens.add(stage.token());
        }
        // Wrapping makes the shared set read-only, so callers of tokens() cannot change it.
        TOKENS = Collections.unmodifiableSet(tokens);
    }
}
