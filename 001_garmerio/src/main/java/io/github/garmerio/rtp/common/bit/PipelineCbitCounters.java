/*
 * Gathers continuous pipeline events into process-wide static state and turns them into a
 * BitReport for the PIPELINE_CBIT component. Pipeline code calls the record methods. Candidate
 * evaluations, stale-chunk trips and ticket high-water events go into CbitCounter fields plus
 * volatile last-event details. Prefilter compression and section failures are forwarded to
 * AnvilPrefilterMetrics, which keeps their counts and last locations. report() reads both stores
 * and adds one finding per category with a non-zero count, falling back to a CBIT_UNOBSERVED
 * finding when nothing has been seen. reset() clears both stores together.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.anvil.AnvilPrefilterMetrics;
import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodes;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.CbitCounter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Continuous pipeline bits for candidate evaluation.
 *
 * <p>Emits unsupported compression bailouts and unparseable section warnings from the anvil prefilter,
 * plus stale-chunk guard trips and chunk-ticket high-water events from the RTP teleport pipeline.
 */
public final class PipelineCbitCounters {

    private static final long COMPONENT_TIMEOUT_MILLIS = 5_000;
    /**
     * Codes 1801 to 1804 of the RTP space are registered at class initialisation, all at WARNING
     * level, before PIPELINE_CBIT is built.
     */
    public static final BitCode PREFILTER_COMPRESSION_UNSUPPORTED = RtpBitCodes.RTP.register(1801,
        "RTP_CBIT_PREFILTER_COMPRESSION_UNSUPPORTED", System.Logger.Level.WARNING,
        BitTier.CBIT,
        "pipeline",
        "",
        "Check region-file-compression in server configuration or update anvil-api for the new chunk compression mode.");
    public static final BitCode PREFILTER_SECTION_UNPARSEABLE = RtpBitCodes.RTP.register(1802,
        "RTP_CBIT_PREFILTER_SECTION_UNPARSEABLE", System.Logger.Level.WARNING,
        BitTier.CBIT,
        "pipeline",
        "",
        "Inspect the reported region file and chunk coordinate or update anvil-api for the new chunk NBT section layout.");
    public static final BitCode STALE_CHUNK_GUARD_TRIPPED = RtpBitCodes.RTP.register(1803,
        "RTP_CBIT_STALE_CHUNK_GUARD_TRIPPED", System.Logger.Level.WARNING,
        BitTier.CBIT,
        "pipeline",
        "",
        "Check region-thread backlog or tune staleChunkRetryLimit in safety.yml (ADR-015).");
    public static final BitCode CHUNK_TICKET_HIGH_WATER = RtpBitCodes.RTP.register(1804,
        "RTP_CBIT_CHUNK_TICKET_HIGH_WATER", System.Logger.Level.WARNING,
        BitTier.CBIT,
        "pipeline",
        "",
        "Inspect active chunk ticket counts and activeChunkCap / memory tracker diagnostics (S-002).");

    /**
     * Descriptor the BIT runner invokes, with report as its callback and a five-second timeout.
     */
    public static final BitComponent PIPELINE_CBIT = new BitComponent(
        "pipeline-cbit",
        "pipeline",
        BitTier.CBIT,
        BitSideEffect.SAFE,
        COMPONENT_TIMEOUT_MILLIS,
        PipelineCbitCounters::report);

    /**
     * Besides direct evaluation calls, this counter is also marked for each prefilter failure
     * recorded through this class. A prefilter failure alone therefore makes isObserved() true.
     */
    private static final CbitCounter CANDIDATE_EVALUATIONS = new CbitCounter();
    private static final CbitCounter STALE_CHUNK_TRIPS = new CbitCounter();
    private static final CbitCounter TICKET_HIGH_WATER_EVENTS = new CbitCounter();

    /**
     * These fields hold the latest event only, and each record call overwrites them. The empty and
     * zero values are what reset() restores.
     */
    private static volatile String lastStaleChunkWorld = "";
    private static volatile String lastStaleChunkCoord = "";
    private static volatile String lastTicketHighWaterWorld = "";
    private static volatile long lastTicketHighWaterActive;
    private static volatile long lastTicketHighWaterCeiling;

    private PipelineCbitCounters() {
    }

    /**
     * Marks one candidate evaluation as observed for continuous CBIT purposes.
     */
    public static void recordCandidateEvaluated() {
        CANDIDATE_EVALUATIONS.observe();
    }

    /**
     * Marks the given number of candidate evaluations as observed.
     *
     * @param samples number of candidate evaluations to add
     */
    public static void recordCandidateEvaluated(long samples) {
        // Lets a caller count several evaluations at once instead of calling the single-step
        // overload in a loop.
        CANDIDATE_EVALUATIONS.observe(samples);
    }

    /**
     * @return cumulative count of candidate evaluations observed
     */
    public static long candidateEvaluations() {
        return CANDIDATE_EVALUATIONS.observations();
    }

    /**
     * Returns how many pipeline observations have been recorded.
     *
     * @return observations
     */
    public static long observations() {
        // The prefilter counts are read straight from AnvilPrefilterMetrics, so failures recorded
        // there without going through this class still count.
        long events = STALE_CHUNK_TRIPS.observations()
            + TICKET_HIGH_WATER_EVENTS.observations()
            + AnvilPrefilterMetrics.unsupportedCompressions.get()
            + AnvilPrefilterMetrics.unparseableSections.get();
        // Never returns less than the candidate count: if the event sum were negative, the max
        // keeps the plain count. Normally it is the sum, for example 10 evaluations plus 2 stale
        // trips gives 12.
        return Math.max(CANDIDATE_EVALUATIONS.observations(), CANDIDATE_EVALUATIONS.observations() + events);
    }

    /**
     * @return whether any pipeline evaluation signal has a non-zero observation count
     */
    public static boolean isObserved() {
        return observations() > 0L;
    }

    /**
     * Records a prefilter compression bailout as a continuous CBIT pipeline signal.
     *
     * @param regionPath region file path
     * @param cx chunk x coordinate
     * @param cz chunk z coordinate
     * @param detail compression byte or message detail
     */
    public static void recordUnsupportedCompression(Path regionPath, int cx, int cz, String detail) {
        // Marks an evaluation first, then delegates to AnvilPrefilterMetrics, which owns the count
        // and the last-location fields that report() reads back.
        CANDIDATE_EVALUATIONS.observe();
        AnvilPrefilterMetrics.recordUnsupportedCompression(regionPath, cx, cz, detail);
    }

    /**
     * Records an unparseable chunk section as a continuous CBIT pipeline signal.
     *
     * @param regionPath region file path
     * @param cx chunk x coordinate
     * @param cz chunk z coordinate
     * @param reason failure reason text
     */
    public static void recordUnparseableSection(Path regionPath, int cx, int cz, String reason) {
        CANDIDATE_EVALUATIONS.observe();
        AnvilPrefilterMetrics.recordUnparseableSection(regionPath, cx, cz, reason);
    }

    /**
     * Records one stale-chunk guard trip for diagnostics and CBIT.
     */
    public static void recordStaleChunkGuardTripped(String worldName, int cx, int cz) {
        STALE_CHUNK_TRIPS.increment();
        // A null or blank world is stored as <unknown> so the finding names a source. The
        // coordinate is preformatted, so cx 12 and cz -4 give (12,-4).
        lastStaleChunkWorld = worldName == null || worldName.isBlank() ? "<unknown>" : worldName;
        lastStaleChunkCoord = "(" + cx + "," + cz + ")";
    }

    /**
     * Records a chunk-ticket high-water event.
     */
    public static void recordChunkTicketHighWater(String worldName, long activeTickets, long ceiling) {
        TICKET_HIGH_WATER_EVENTS.increment();
        // A null or blank world is stored as "global"; the active and ceiling values are kept raw
        // for the message.
        lastTicketHighWaterWorld = worldName == null || worldName.isBlank() ? "global" : worldName;
        lastTicketHighWaterActive = activeTickets;
        lastTicketHighWaterCeiling = ceiling;
    }

    /**
     * Builds a continuous BIT report for prefilter and pipeline events.
     *
     * @return report of prefilter and pipeline findings
     */
    public static BitReport report() {
        List<BitFinding> findings = new ArrayList<>();
        // Each category is checked against its own counter, so one report carries up to four
        // findings, always in this order.
        long unsupportedCompressions = AnvilPrefilterMetrics.unsupportedCompressions.get();
        if (unsupportedCompressions > 0L) {
            String region = AnvilPrefilterMetrics.lastUnsupportedCompressionRegion();
            String chunk = AnvilPrefilterMetrics.lastUnsupportedCompressionChunk();
            String detail = AnvilPrefilterMetrics.lastUnsupportedCompressionDetail();
            // The chunk string becomes part of the finding path. An empty detail ends the message
            // with a period instead of a note in parentheses, so 3 bailouts at region r, chunk c
            // read "3 prefilter compression bailout(s); last at region=r chunk=c."
            addFinding(findings,
                PREFILTER_COMPRESSION_UNSUPPORTED,
                region,
                "pipeline.prefilter.compression." + chunk,
                unsupportedCompressions + " prefilter compression bailout(s); last at region=" + region
                    + " chunk=" + chunk
                    + (detail.isEmpty() ? "." : " (" + detail + ")."),
                "supported chunk compression mode (1=GZip, 2=Zlib, 3=Raw, 4=LZ4, 5=Zstd)");
        }

        long unparseableSections = AnvilPrefilterMetrics.unparseableSections.get();
        if (unparseableSections > 0L) {
            String region = AnvilPrefilterMetrics.lastUnparseableSectionRegion();
            String chunk = AnvilPrefilterMetrics.lastUnparseableSectionChunk();
            String reason = AnvilPrefilterMetrics.lastUnparseableSectionReason();
            addFinding(findings,
                PREFILTER_SECTION_UNPARSEABLE,
                region,
                "pipeline.prefilter.section." + chunk,
                unparseableSections + " unparseable chunk section(s) in prefilter; last at region=" + region
                    + " chunk=" + chunk
                    + (reason.isEmpty() ? "." : " (" + reason + ")."),
                "parseable chunk NBT sections and heightmap");
        }

        // The count covers every trip since the last reset(), while the world and coordinate come
        // from the most recent trip only.
        long staleTrips = STALE_CHUNK_TRIPS.count();
        if (staleTrips > 0L) {
            addFinding(findings,
                STALE_CHUNK_GUARD_TRIPPED,
                lastStaleChunkWorld,
                "pipeline.staleChunkGuard." + lastStaleChunkCoord,
                "ADR-015 stale-chunk guard tripped " + staleTrips + " time(s); last at world="
                    + lastStaleChunkWorld + " chunk=" + lastStaleChunkCoord + ".",
                "chunk remains loaded across region-thread evaluation");
        }

        long highWaterEvents = TICKET_HIGH_WATER_EVENTS.count();
        if (highWaterEvents > 0L) {
            addFinding(findings,
                CHUNK_TICKET_HIGH_WATER,
                lastTicketHighWaterWorld,
                "pipeline.chunkTickets.highWater",
                "Chunk-ticket high-water mark reached " + highWaterEvents + " time(s); last active="
                    + lastTicketHighWaterActive + " expectedCeiling=" + lastTicketHighWaterCeiling
                    + " in " + lastTicketHighWaterWorld + ".",
                "active chunk tickets within expected cap");
        }

        // The unobserved marker appears only when no finding survived and nothing has been
        // counted. If the severity policy drops every finding while counters are non-zero, the
        // report is simply empty.
        if (findings.isEmpty() && !isObserved()) {
            addFinding(findings,
                BitCodes.CBIT_UNOBSERVED,
                "pipeline-cbit",
                "pipeline.observations",
                "No pipeline candidate evaluations or continuous events have been observed yet.",
                "at least 1 observed candidate evaluation");
        }

        return BitReport.of(findings);
    }

    /**
     * Clears all counters and last-event details.
     */
    public static void reset() {
        // Prefilter bailout state lives in AnvilPrefilterMetrics and must be cleared there.
        // Otherwise report() would keep raising prefilter findings after a reset.
        AnvilPrefilterMetrics.resetBailouts();
        CANDIDATE_EVALUATIONS.reset();
        STALE_CHUNK_TRIPS.reset();
        TICKET_HIGH_WATER_EVENTS.reset();
        lastStaleChunkWorld = "";
        lastStaleChunkCoord = "";
        lastTicketHighWaterWorld = "";
        lastTicketHighWaterActive = 0L;
        lastTicketHighWaterCeiling = 0L;
    }

    private static void addFinding(
        List<BitFinding> findings,
        BitCode code,
        String source,
        String path,
        String message,
        String expected) {
        // The finding uses the code's default severity, and a null or blank source is replaced
        // with pipeline-cbit.
        BitFinding finding = BitFinding.of(
            code,
            code.defaultSeverity(),
            source == null || source.isBlank() ? "pipeline-cbit" : source,
            path,
            message,
            expected,
            code.remediation());
        // The severity policy may return nothing, in which case the finding is dropped. Otherwise
        // the finding it returns, which may differ from the one built above, is what gets added.
        BitSeverityPolicy.effectiveFinding(finding)
            .ifPresent(findings::add);
    }
}
