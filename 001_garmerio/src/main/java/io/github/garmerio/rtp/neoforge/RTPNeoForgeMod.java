/*
 * The NeoForge mod's entry, named in META-INF/neoforge.mods.toml. Constructed by the loader with
 * the mod bus, it wires the core to the server: the server accessor (commands /rtp and /wild,
 * game events, the payload channel at the mod bus's payload registration, effects on the first
 * tick), the scheduler driven by the server's post-ticks, the configuration in config/rtp and the
 * BIT codes. When the server starts it opens the database, starts region selection, the database
 * flush and the chunk unloader, and lends the test commands a sender and scheduler; when the
 * server stops it takes all of that down again in reverse and releases the chunk tickets.
 */
package io.github.garmerio.rtp.neoforge;

import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.commands.CoreRtpRoot;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.server.DatabaseProcessing;
import io.github.garmerio.rtp.common.tasks.ChunkUnloadProcessor;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.neoforge.effects.local.NeoForgeHandles;
import io.github.garmerio.rtp.neoforge.scheduling.NeoForgeScheduler;
import io.github.garmerio.rtp.neoforge.v26_1_R1.server.NeoForgeModServerAccessor;

import java.io.File;
import java.nio.file.Path;
import java.util.logging.Level;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(RTPNeoForgeMod.MOD_ID)
public final class RTPNeoForgeMod {
    public static final String MOD_ID = "rtp";

    private final NeoForgeModServerAccessor accessor;
    private final NeoForgeScheduler scheduler = new NeoForgeScheduler();
    private final File dataFolder;
    private AbstractSQLDatabaseAccessor database;
    private Object chunkUnloader;

    public RTPNeoForgeMod(IEventBus modBus, ModContainer container) {
        Path root = FMLPaths.CONFIGDIR.get().resolve(MOD_ID);
        dataFolder = root.toFile();
        accessor = new NeoForgeModServerAccessor("RTP", root);
        RTPRuntime.setServerAccessor(accessor);
        RTPRuntime.setScheduler(scheduler);
        ActiveConfigs.set(new Configs(dataFolder));
        RtpBitCodes.initialiseOwners();

        accessor.registerEvents(modBus);
        accessor.registerCommands(new CoreRtpRoot(), "wild");
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> scheduler.tick());
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, event -> start());
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> stop());
    }

    private void start() {
        try {
            database = AbstractSQLDatabaseAccessor.fromConfig(dataFolder);
            database.start();
            ActiveDatabase.setAccessor(database);
            ActiveDatabase.setTeleportLimitStore(database);
            RTP.log(Level.INFO, "[RTP] database ready (" + database.dialect() + ")");
        } catch (Exception e) {
            RTP.log(Level.WARNING, "[RTP] database setup failed; running without one", e);
            database = null;
        }
        RTP.testUmbrellaContext = new TestUmbrellaContext(
                (callerId, line) -> accessor.sendMessage(callerId, line, false),
                new TestUmbrellaContext.Scheduler() {
                    @Override public void runSync(Runnable task) { scheduler.runTask(task); }
                    @Override public void runAsync(Runnable task) { scheduler.runTaskAsynchronously(task); }
                },
                null);
        ActiveSelection.start();
        DatabaseProcessing.start();
        chunkUnloader = scheduler.runTaskTimer(new ChunkUnloadProcessor(), 1L, 1L);
        // the startup tasks (resumed scans) run once the server ticks
        scheduler.runTaskLater(() -> {
            while (MiscTasks.startup().size() > 0) MiscTasks.startup().execute(Long.MAX_VALUE);
        }, 1L);
        RTPRuntime.flushPendingLogs();
    }

    private void stop() {
        scheduler.cancelTask(chunkUnloader);
        DatabaseProcessing.kill();
        ActiveSelection.stop();
        DatabaseAccessor<?> active = ActiveDatabase.accessor();
        if (active != null) active.processQueries(Long.MAX_VALUE);
        accessor.releaseAllChunkTickets();
        if (database != null) {
            ActiveDatabase.setAccessor(null);
            ActiveDatabase.setTeleportLimitStore(null);
            database.close();
            database = null;
        }
        RTP.testUmbrellaContext = null;
        NeoForgeHandles.setServer(null);
        scheduler.shutdown();
        RTP.log(Level.INFO, "[RTP] stopped");
    }
}
