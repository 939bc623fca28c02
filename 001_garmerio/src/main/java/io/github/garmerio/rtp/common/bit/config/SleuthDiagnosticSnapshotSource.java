/*
 * Holds optional diagnostic data that a snapshot document may expose: hot chunks, identity
 * comparisons between two names, and forensic cases. Each record normalises its inputs in a
 * compact constructor, so consumers never see null strings or null lists. Null world names become
 * "world", and other strings fall back to fixed labels or to the empty string. List components are
 * turned into immutable copies, so later changes to the caller's list do not reach the record. The
 * default accessors return empty lists, so an implementer overrides only the data it actually has.
 */
package io.github.garmerio.rtp.common.bit.config;

import java.util.List;
import java.util.Objects;

/**
 * Optional diagnostic capabilities for a sleuth snapshot document. All methods are default-safe and return empty
 * lists, so ordinary configuration documents need not implement them.
 */
public interface SleuthDiagnosticSnapshotSource {

    /** Summary of one hot chunk from sleuth diagnostics. */
    record ChunkHotspotRecord(String worldName, int chunkX, int chunkZ, double estimateMspt, double halfWidth95Mspt,
            String dominantPattern, int clockPeriodTicks) {

        /**
         * Only the two string components are defaulted; the numeric fields are stored exactly as
         * given, without range checks.
         */
        public ChunkHotspotRecord {
            worldName = Objects.requireNonNullElse(worldName, "world");
            dominantPattern = Objects.requireNonNullElse(dominantPattern, "STEADY_LOAD");
        }
    }

    record IdentityTellRecord(String pillar, double logLikelihoodRatio, String headline, String metricComparison) {

        /**
         * A missing pillar becomes "BEHAVIOR", and missing text becomes the empty string, so it
         * can be concatenated safely.
         */
        public IdentityTellRecord {
            pillar = Objects.requireNonNullElse(pillar, "BEHAVIOR");
            headline = Objects.requireNonNullElse(headline, "");
            metricComparison = Objects.requireNonNullElse(metricComparison, "");
        }
    }

    record IdentityComparisonRecord(String nameA, String nameB, boolean sharedIpObserved,
            double estimateProbability, double lowerBound95Probability, double upperBound95Probability,
            double totalLogBayesFactor, String verdict, List<IdentityTellRecord> topTells) {

        /**
         * The probability and bound fields are stored unchecked; only the names, the verdict and
         * the tell list are normalised.
         */
        public IdentityComparisonRecord {
            nameA = Objects.requireNonNullElse(nameA, "");
            nameB = Objects.requireNonNullElse(nameB, "");
            verdict = Objects.requireNonNullElse(verdict, "INCONCLUSIVE");
            // A null list becomes an empty list, and any other list is copied with List.copyOf,
            // which rejects null elements.
            topTells = topTells == null ? List.of() : List.copyOf(topTells);
        }
    }

    record ForensicCaseRecord(String playerName, String caseType, String confidenceTier, String worldName,
            int blockX, int blockY, int blockZ, double estimateSuspicion, double lowerBound95Suspicion,
            double upperBound95Suspicion, String operatorSummary, List<String> supportingTells,
            List<String> exoneratingTells) {

        /**
         * Coordinates and suspicion bounds are kept as given; every string except the world name
         * defaults to the empty string.
         */
        public ForensicCaseRecord {
            playerName = Objects.requireNonNullElse(playerName, "");
            caseType = Objects.requireNonNullElse(caseType, "");
            confidenceTier = Objects.requireNonNullElse(confidenceTier, "");
            worldName = Objects.requireNonNullElse(worldName, "world");
            operatorSummary = Objects.requireNonNullElse(operatorSummary, "");
            // Both tell lists are copied immutably, so a null element in either list makes
            // construction fail.
            supportingTells = supportingTells == null ? List.of() : List.copyOf(supportingTells);
            exoneratingTells = exoneratingTells == null ? List.of() : List.copyOf(exoneratingTells);
        }
    }

    /** @return hot chunk samples, or an empty list by default. */
    default List<ChunkHotspotRecord> diagnosticHotspots() {
        // Returning List.of() means callers can iterate the result without a null check.
        return List.of();
    }

    /** @return sampled identity comparisons, or an empty list by default. */
    default List<IdentityComparisonRecord> diagnosticIdentityComparisons() {
        return List.of();
    }

    /** @return forensic cases, or an empty list by default. */
    default List<ForensicCaseRecord> diagnosticForensicCases() {
        return List.of();
    }
}
