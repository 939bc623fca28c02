/*
 * /rtp test chunk-tickets: probes chunk tickets on the first loaded world. It holds a ticket on the
 * world's chunk 0,0, which must then be loaded, releases it, and checks that the world's count of
 * force-loaded chunks is back where it was; each step must complete within its deadline. Needs a
 * world and loads a chunk, so it runs only when named and needs rtp.test.mutating.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Nullable;

/**
 * Mutating probe run as chunk-tickets: it raises the permission to rtp.test.mutating, declares
 * NEEDS_WORLD and touches only chunk 0,0 of the first entry of getRTPWorlds.
 */
public class TestChunkTicketCmd extends ProbeCmd {
    private static final String OWNER = "test.chunkTickets";
    /**
     * Limit for each single await. The probe makes four awaited calls, so COMPONENT allows 4 *
     * 10_000 + 1_000 = 41_000 ms in all.
     */
    static final long STEP_MILLIS = 10_000L;

    public static final BitCode PROBE_CHUNK_TICKET_UNAVAILABLE = RtpBitCodes.PROBE.register(3501,
            "PROBE_CHUNK_TICKET_UNAVAILABLE", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Load the core and at least one world.");
    public static final BitCode PROBE_CHUNK_TICKET_NOT_LOADED = RtpBitCodes.PROBE.register(3502,
            "PROBE_CHUNK_TICKET_NOT_LOADED", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "A chunk holding a ticket must be loaded; check the platform's force-load call.");
    public static final BitCode PROBE_CHUNK_TICKET_LEAK = RtpBitCodes.PROBE.register(3503,
            "PROBE_CHUNK_TICKET_LEAK", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "Releasing a ticket must return the force-loaded count to its value before (REQ-RTP-S-002).");
    public static final BitCode PROBE_CHUNK_TICKET_TIMEOUT = RtpBitCodes.PROBE.register(3504,
            "PROBE_CHUNK_TICKET_TIMEOUT", System.Logger.Level.ERROR, BitTier.IBIT, OWNER, "",
            "A ticket step did not complete; check the platform's chunk scheduling.");

    public static final BitComponent COMPONENT = new BitComponent("chunk-tickets", OWNER, BitTier.IBIT,
            BitSideEffect.NEEDS_WORLD, 4 * STEP_MILLIS + 1_000L, TestChunkTicketCmd::probe);

    public TestChunkTicketCmd(@Nullable CommandsAPICommand parent) {
        super(parent, COMPONENT);
    }

    @Override
    public String permission() {
        return "rtp.test.mutating";
    }

    @Override
    public String description() {
        return "holds and releases a chunk ticket and checks the load and the ticket count";
    }

    /**
     * InterruptedException is not caught, so an interrupted wait ends the probe and passes to its
     * caller without a built report.
     */
    static BitReport probe() throws InterruptedException {
        ProbeBitReport.Builder report = ProbeBitReport.forProbe("chunk-tickets");
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        // A missing accessor yields null worlds, so the next test covers both the no-accessor and
        // the no-world case.
        List<RTPWorld<?>> worlds = accessor == null ? null : accessor.getRTPWorlds();
        // A null first entry counts as no world, since only index 0 is used.
        if (worlds == null || worlds.isEmpty() || worlds.get(0) == null) {
            return report.check(PROBE_CHUNK_TICKET_UNAVAILABLE, false, "chunkTickets",
                    accessor == null ? "No server accessor is installed." : "No world is loaded.").build();
        }
        RTPWorld<?> world = worlds.get(0);
        // Every check from here is keyed by the world's name, for example chunkTickets.world.
        String path = "chunkTickets." + world.name();
        try {
            // The baseline is taken before the ticket because other code may already force-load
            // chunks. The probe expects a return to this count, not to zero.
            int before = await(world.getServerForceLoadedCount());
            // Awaited so that isChunkLoaded is read only after the ticket request has completed.
            await(world.setForceLoaded(0, 0, true));
            // The release sits in finally, so a throw from the load check still drops the ticket
            // rather than leaving chunk 0,0 force-loaded.
            try {
                report.check(PROBE_CHUNK_TICKET_NOT_LOADED, world.isChunkLoaded(0, 0), path,
                        "Chunk 0,0 holds a ticket but is not loaded.");
            } finally {
                await(world.setForceLoaded(0, 0, false));
            }
            // Read only after the release future completes, so the count reflects the release.
            int after = await(world.getServerForceLoadedCount());
            // For example, 2 before and 3 after fails as a leak; 2 and 2 passes.
            report.check(PROBE_CHUNK_TICKET_LEAK, after == before, path,
                    "Force-loaded chunks: " + before + " before the ticket, " + after + " after its release.");
        } catch (TimeoutException e) {
            report.check(PROBE_CHUNK_TICKET_TIMEOUT, false, path, "A ticket step took over " + STEP_MILLIS + " ms.");
        } catch (ExecutionException e) {
            // A future that completed exceptionally is reported with its cause, under the same
            // code as a timeout.
            report.check(PROBE_CHUNK_TICKET_TIMEOUT, false, path, "A ticket step failed: " + e.getCause());
        }
        return report.build();
    }

    /**
     * Waits at most STEP_MILLIS. On timeout, get throws but does not cancel the future itself.
     */
    private static <T> T await(CompletableFuture<T> future) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(STEP_MILLIS, TimeUnit.MILLISECONDS);
    }
}
