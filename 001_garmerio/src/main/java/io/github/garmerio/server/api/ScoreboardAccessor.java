/*
 * Scoreboard tag, score and objective operations with inert defaults: reads return an empty set,
 * null or an empty Optional, and writes do nothing or report false. Adapters override what their
 * platform supports.
 */
package io.github.garmerio.server.api;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface ScoreboardAccessor {

    /**
     * Read a player's scoreboard tags.
     *
     * @return tag set; empty by default
     */
    default Set<String> getScoreboardTags(UUID playerId) {
        return Collections.emptySet();
    }

    /**
     * Add a scoreboard tag.
     *
     * @return {@code true} if the tag was added; {@code false} by default
     */
    default boolean addScoreboardTag(UUID playerId, String tag) {
        // By default callers cannot tell an unsupported operation from a tag that was not added.
        return false;
    }

    /**
     * Remove a scoreboard tag.
     *
     * @return {@code true} if the tag was removed; {@code false} by default
     */
    default boolean removeScoreboardTag(UUID playerId, String tag) {
        return false;
    }

    /**
     * Read a player's int score for an objective.
     *
     * @return score, or {@code null} by default
     */
    default Integer getScoreboardScore(UUID playerId, String objective) {
        // Null stands apart from a real score of 0, so callers should not read it as zero.
        return null;
    }

    /**
     * Set a player's int score for an objective.
     */
    default void setScoreboardScore(UUID playerId, String objective, int score) {
        // no-op default
    }

    /**
     * Reset a player's score for an objective.
     */
    default void resetScoreboardScore(UUID playerId, String objective) {
        // no-op default
    }

    /**
     * Reset a player's scores for an objective. Default implementation
     * delegates to {@link #resetScoreboardScore(UUID, String)}.
     */
    default void resetScoreboardScores(UUID playerId, String objective) {
        // Overriding resetScoreboardScore alone therefore changes both reset methods.
        resetScoreboardScore(playerId, objective);
    }

    /**
     * Probe whether an objective exists. Returns {@link Optional#empty()}
     * when the adapter cannot tell.
     */
    default Optional<Boolean> hasScoreboardObjective(String objective) {
        // Three outcomes: true, false, or empty when the adapter cannot tell.
        return Optional.empty();
    }

    /**
     * Ensure an objective with the given criteria exists.
     */
    default void ensureScoreboardObjective(String objective, String criteria) {
        // no-op default
    }
}
