/*
 * The Fabric mod's entry (the "main" entrypoint of fabric.mod.json). At initialisation it builds the
 * server accessor over config/rtp, hooks its events, makes it the runtime's accessor (and so the
 * shared ServerAccessors one) with the tick-driven scheduler, installs the intermediary version
 * adapter the RTP worlds load chunks through and lends the test commands a sender and scheduler.
 * Then it starts the core (new RTP: configuration with the bundled defaults, regions and their
 * pulse, the startup BIT sweep), the database and its flush, the chunk unload timer, and registers
 * /rtp with the alias /wild. The accessor binds the server on the first server tick and then
 * starts the effects (FabricEffectsInitializer); the startup tasks (saved scans to resume) run on
 * that tick. When the server stops, it all stops in reverse: scans, the flush, the core, a last
 * database drain, chunk tickets, database, scheduler.
 */
package io.github.garmerio.rtp.fabric.unobf;

import io.github.garmerio.effectsapi.fabric_unobf.FabricEffectRuntimeUnobf;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.commands.CoreRtpRoot;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.server.DatabaseProcessing;
import io.github.garmerio.rtp.common.tasks.ChunkUnloadProcessor;
import io.github.garmerio.rtp.common.tasks.TickRTPScheduler;
import io.github.garmerio.rtp.common.tasks.scan.ScanTask;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.fabric.unobf.server.FabricModServerAccessor;
import io.github.garmerio.rtp.fabric.version.FabricVersionAdapterRegistry;
import io.github.garmerio.rtp.fabric.version.IntermediaryVersionAdapter;

import java.util.logging.Level;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric entry of RTP. */
public final class RTPFabricMod implements ModInitializer {
    private FabricModServerAccessor accessor;
    private TickRTPScheduler scheduler;
    private AbstractSQLDatabaseAccessor database;
    private Object unloadTimer;

    @Override
    public void onInitialize() {
        accessor = new FabricModServerAccessor("RTP", FabricLoader.getInstance().getConfigDir().resolve("rtp"));
        accessor.registerEvents();
        scheduler = new TickRTPScheduler();
        RTPRuntime.setServerAccessor(accessor);
        RTPRuntime.setScheduler(scheduler);
        FabricVersionAdapterRegistry.install(new IntermediaryVersionAdapter(accessor::getServerVersion));
        RTP.testUmbrellaContext = new TestUmbrellaContext(accessor::sendMessage, new TestUmbrellaContext.Scheduler() {
            @Override public void runSync(Runnable task) { scheduler.runTask(task); }
            @Override public void runAsync(Runnable task) { scheduler.runTaskAsynchronously(task); }
        }, null);
        RTPRuntime.flushPendingLogs();
        new RTP();
        try {
            database = AbstractSQLDatabaseAccessor.fromConfig(accessor.getPluginDirectory());
            database.start();
            ActiveDatabase.setAccessor(database);
            ActiveDatabase.setTeleportLimitStore(database);
            RTP.log(Level.INFO, "[RTP] database ready (" + database.dialect() + ")");
        } catch (Exception e) {
            RTP.log(Level.WARNING, "[RTP] database setup failed; running without it", e);
            database = null;
        }
        DatabaseProcessing.start();
        unloadTimer = scheduler.runTaskTimer(new ChunkUnloadProcessor(), 1L, 1L);
        RtpBitCodes.initialiseOwners();
        accessor.registerCommands(new CoreRtpRoot(), "wild");
        // After the accessor's tick listener, so a task of the first tick finds the server bound.
        ServerTickEvents.END_SERVER_TICK.register(server -> scheduler.tick());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> scheduler.runTask(() -> MiscTasks.startup().execute(Long.MAX_VALUE)));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stop());
    }

    private void stop() {
        ScanTask.kill();
        DatabaseProcessing.kill();
        RTP.stop();
        if (unloadTimer != null) scheduler.cancelTask(unloadTimer);
        if (ActiveDatabase.accessor() != null) ActiveDatabase.accessor().processQueries(Long.MAX_VALUE);
        accessor.releaseAllChunkTickets();
        if (database != null) database.close();
        ActiveDatabase.setAccessor(null);
        ActiveDatabase.setTeleportLimitStore(null);
        scheduler.shutdown();
        FabricEffectRuntimeUnobf.bindServer(null);
        RTP.log(Level.INFO, "[RTP] stopped");
    }
}
