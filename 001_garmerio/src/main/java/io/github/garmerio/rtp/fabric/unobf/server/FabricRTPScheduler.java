/*
 * The RTP scheduler of the Fabric mod, driven by the server tick. Sync work runs on the server
 * thread: at once through the server's task queue when the server is known, else, like delayed and
 * repeating work, from the list the end of every server tick works off (delays and periods count
 * those ticks). Async work runs on the common fork-join pool; async timers are started from the
 * tick too, so every timer stops with the server. A timer's handle is its entry; cancelTask drops
 * it. The game has one server thread, so the player, location and chunk forms run as plain sync
 * work. A failing task is logged and the others go on.
 */
package io.github.garmerio.rtp.fabric.unobf.server;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.scheduling.TrackedRTPTask;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/** Tick-driven RTP scheduler for Fabric. */
public final class FabricRTPScheduler implements RTPScheduler {
    private final List<Timed> timed = new CopyOnWriteArrayList<>();
    private volatile MinecraftServer server;
    private volatile boolean stopped;
    private volatile long tick;

    private static final class Timed {
        final Runnable task;
        final long period;
        final boolean async;
        volatile long due;

        Timed(Runnable task, long due, long period, boolean async) {
            this.task = task;
            this.due = due;
            this.period = period;
            this.async = async;
        }
    }

    /** Works the scheduler off at the end of every server tick. */
    public void register() {
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
    }

    /** Drops every waiting task and timer; nothing runs from then on. */
    public void stop() {
        stopped = true;
        timed.clear();
        server = null;
    }

    private void tick(MinecraftServer srv) {
        if (stopped) return;
        server = srv;
        long now = ++tick;
        for (Timed t : timed) {
            if (t.due > now) continue;
            if (t.period > 0) t.due = now + t.period;
            else timed.remove(t);
            if (t.async) runTaskAsynchronously(t.task);
            else runGuarded(t.task);
        }
    }

    private static void runGuarded(Runnable task) {
        try {
            new TrackedRTPTask(task).run();
        } catch (RuntimeException | LinkageError e) {
            RTP.log(Level.WARNING, "[RTP] scheduled task failed: " + task, e);
        }
    }

    private Timed add(Runnable task, long delayTicks, long periodTicks, boolean async) {
        Timed t = new Timed(task, tick + Math.max(1, delayTicks), periodTicks, async);
        if (!stopped) timed.add(t);
        return t;
    }

    @Override
    public boolean isPrimaryThread() {
        MinecraftServer srv = server;
        return srv != null && srv.isSameThread();
    }

    @Override
    public TrackedRTPTask runTaskAsynchronously(Runnable runnable) {
        TrackedRTPTask task = new TrackedRTPTask(runnable);
        if (stopped) return task;
        CompletableFuture.runAsync(task).exceptionally(e -> {
            RTP.log(Level.WARNING, "[RTP] async task failed: " + runnable, e);
            return null;
        });
        return task;
    }

    @Override
    public void runTask(Runnable runnable) {
        MinecraftServer srv = server;
        if (srv != null && !stopped) srv.execute(() -> runGuarded(runnable));
        else add(runnable, 0, 0, false);
    }

    @Override
    public void runTaskLater(Runnable runnable, long delayTicks) {
        add(runnable, delayTicks, 0, false);
    }

    @Override
    public Object runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) {
        return add(runnable, delayTicks, Math.max(1, periodTicks), false);
    }

    @Override
    public Object runTaskTimerAsynchronously(Runnable runnable, long delayTicks, long periodTicks) {
        return add(runnable, delayTicks, Math.max(1, periodTicks), true);
    }

    @Override
    public void cancelTask(Object taskHandle) {
        if (taskHandle instanceof Timed t) timed.remove(t);
    }

    @Override
    public void runTaskForPlayer(RTPPlayer player, RTPRunnable runnable, long delayTicks) {
        if (delayTicks <= 0) runTask(runnable);
        else runTaskLater(runnable, delayTicks);
    }

    @Override
    public void runTask(RTPLocation location, Runnable runnable) {
        runTask(runnable);
    }

    @Override
    public void runTask(RTPWorld<?> world, int cx, int cz, Runnable runnable) {
        runTask(runnable);
    }

    @Override
    public Object runTaskTimer(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks, long periodTicks) {
        return runTaskTimer(runnable, delayTicks, periodTicks);
    }

    @Override
    public void runTaskLater(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks) {
        runTaskLater(runnable, delayTicks);
    }
}
