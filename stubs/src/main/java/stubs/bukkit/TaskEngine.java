/* Stand-in host (Bukkit): the task engine behind the stand-in server's schedulers (Bukkit's, and Paper/Folia's
 * global, region, entity and async ones). Tick tasks wait in a queue ordered by the tick they are due; each
 * tick() runs the due sync tasks on the calling (main) thread and hands due async tasks to a thread pool.
 * Entity tasks whose entity is gone run their retired callback instead. */
package stubs.bukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskEngine {
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final Set<Task> runningAsync = ConcurrentHashMap.newKeySet();
    private final Set<Task> timedTasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("StandIn Scheduler Thread"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("StandIn Async Timer"));
    private volatile long currentTick;

    private static ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** One scheduled task. period 0 = once; for timed async tasks (Paper) the period is in the timer's unit. */
    public final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        final Entity entity;
        final Runnable retired;
        long nextRun;
        volatile boolean cancelled, running;
        volatile ScheduledFuture<?> timed;

        Task(Plugin owner, Runnable body, boolean sync, long period, Entity entity, Runnable retired) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.entity = entity;
            this.retired = retired;
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        public boolean isRepeating() { return period > 0; }
        public boolean isRunning() { return running; }

        @Override public void cancel() {
            cancelled = true;
            ScheduledFuture<?> f = timed;
            if (f != null) f.cancel(false);
            timedTasks.remove(this);
            synchronized (queue) { queue.remove(this); }
        }

        void runBody() {
            running = true;
            try {
                body.run();
            } catch (Throwable ex) {
                String who = owner != null ? owner.getDescription().getFullName() : "the server";
                // Exceptions are logged to the server logger here, whereas CraftBukkit logs them
                // through the owning plugin's own logger with the same message.
                Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " for " + who + " generated an exception", ex);
            } finally {
                running = false;
            }
        }

        void runAsync() {
            inFlight.incrementAndGet();
            runningAsync.add(this);
            try {
                pool.execute(() -> {
                    try {
                        runBody();
                    } finally {
                        runningAsync.remove(this);
                        inFlight.decrementAndGet();
                    }
                });
            } catch (RuntimeException rejected) {
                runningAsync.remove(this);
                inFlight.decrementAndGet();
            }
        }
    }

    public long getCurrentTick() { return currentTick; }

    /** A tick task, first run after delay ticks (at least one). */
    public Task schedule(Plugin owner, Runnable body, boolean sync, long delay, long period, Entity entity, Runnable retired) {
        Task t = new Task(owner, body, sync, Math.max(0, period), entity, retired);
        t.nextRun = currentTick + Math.max(1, delay);
        synchronized (queue) { queue.add(t); }
        return t;
    }

    /** An async task started now, or after a delay and then at a fixed rate, in wall-clock time. */
    public Task scheduleTimed(Plugin owner, Runnable body, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, body, false, Math.max(0, period), null, null);
        if (delay > 0 || period > 0) timedTasks.add(t);
        if (delay <= 0 && period <= 0) {
            t.runAsync();
        } else if (period <= 0) {
            t.timed = timer.schedule(() -> {
                timedTasks.remove(t);
                if (!t.cancelled) t.runAsync();
            }, delay, unit);
        } else {
            t.timed = timer.scheduleAtFixedRate(() -> { if (!t.cancelled) t.runAsync(); }, Math.max(0, delay), period, unit);
        }
        return t;
    }

    /** One server tick: the due tasks, in order. */
    public void tick() {
        long now = ++currentTick;
        while (true) {
            Task t;
            synchronized (queue) {
                t = queue.peek();
                if (t == null || t.nextRun > now) break;
                queue.poll();
            }
            if (t.cancelled) continue;
            if (t.entity != null && t.entity.isRetired()) {
                t.cancelled = true;
                if (t.retired != null) t.retired.run();
                continue;
            }
            if (t.owner != null && !t.owner.isEnabled()) {
                t.cancelled = true;
                continue;
            }
            if (t.sync) t.runBody();
            else t.runAsync();
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = now + t.period;
                synchronized (queue) { queue.add(t); }
            }
        }
    }

    /** Waits until no async task runs, at most the given time; true when idle. */
    public boolean awaitAsyncIdle(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (inFlight.get() > 0) {
            if (System.nanoTime() >= end) return false;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public List<BukkitTask> getPendingTasks() {
        List<BukkitTask> out = new ArrayList<>();
        synchronized (queue) {
            for (Task t : queue) if (!t.cancelled && t.owner != null) out.add(t);
        }
        for (Task t : runningAsync) if (!t.cancelled && t.owner != null && !out.contains(t)) out.add(t);
        return out;
    }

    public Task find(int id) {
        synchronized (queue) {
            for (Task t : queue) if (t.id == id) return t;
        }
        for (Task t : runningAsync) if (t.id == id) return t;
        return null;
    }

    public void cancelTasks(Plugin plugin) {
        List<Task> all = new ArrayList<>();
        synchronized (queue) { all.addAll(queue); }
        all.addAll(runningAsync);
        all.addAll(timedTasks);
        for (Task t : all) if (t.owner == plugin) t.cancel();
    }

    public void shutdown() {
        timer.shutdownNow();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
