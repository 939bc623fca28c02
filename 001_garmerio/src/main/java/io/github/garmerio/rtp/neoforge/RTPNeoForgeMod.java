/*
 * The NeoForge mod's entry, named in META-INF/neoforge.mods.toml. Constructed by the loader with
 * the mod bus, it builds the server accessor over config/rtp and hooks its events (its payload
 * channel is registered when the mod bus posts the payload registration), makes it the runtime's
 * accessor with the scheduler that the server's post-ticks drive, and lends the test commands a
 * sender and scheduler. Then it starts the core (new RTP: configuration with the bundled defaults,
 * regions and their pulse, the startup BIT sweep), the database and its flush, the chunk unload
 * timer, and registers /rtp with the alias /wild. The accessor binds the server on the first
 * server tick and then starts the effects (NeoForgeEffectsInitializer); the startup tasks (saved
 * scans to resume) run once the server has started. When the server stops, it all stops in
 * reverse: scans, the flush, the core, a last database drain, chunk tickets, database, scheduler.
 */
package io.github.garmerio.rtp.neoforge;

import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.commands.CoreRtpRoot;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.server.DatabaseProcessing;
import io.github.garmerio.rtp.common.tasks.ChunkUnloadProcessor;
import io.github.garmerio.rtp.common.tasks.scan.ScanTask;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.neoforge.effects.local.NeoForgeHandles;
import io.github.garmerio.rtp.common.tasks.TickRTPScheduler;
import io.github.garmerio.rtp.neoforge.v26_1_R1.server.NeoForgeModServerAccessor;

import java.util.logging.Level;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** NeoForge entry of RTP. */
@Mod(RTPNeoForgeMod.MOD_ID)
public final class RTPNeoForgeMod {
    public static final String MOD_ID = "rtp";

    private final NeoForgeModServerAccessor accessor;
    private final TickRTPScheduler scheduler = new TickRTPScheduler();
    private AbstractSQLDatabaseAccessor database;
    private final Object unloadTimer;

    public RTPNeoForgeMod(IEventBus modBus, ModContainer container) {
        accessor = new NeoForgeModServerAccessor("RTP", FMLPaths.CONFIGDIR.get().resolve(MOD_ID));
        accessor.registerEvents(modBus);
        RTPRuntime.setServerAccessor(accessor);
        RTPRuntime.setScheduler(scheduler);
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
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> scheduler.tick());
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class,
                event -> scheduler.runTask(() -> MiscTasks.startup().execute(Long.MAX_VALUE)));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> stop());
    }

    private void stop() {
        ScanTask.kill();
        DatabaseProcessing.kill();
        RTP.stop();
        scheduler.cancelTask(unloadTimer);
        if (ActiveDatabase.accessor() != null) ActiveDatabase.accessor().processQueries(Long.MAX_VALUE);
        accessor.releaseAllChunkTickets();
        if (database != null) database.close();
        ActiveDatabase.setAccessor(null);
        ActiveDatabase.setTeleportLimitStore(null);
        scheduler.shutdown();
        NeoForgeHandles.setServer(null);
        RTP.log(Level.INFO, "[RTP] stopped");
    }
}
