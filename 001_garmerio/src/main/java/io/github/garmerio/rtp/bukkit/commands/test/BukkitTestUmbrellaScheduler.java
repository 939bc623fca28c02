/*
 * Runs the test commands' work on Bukkit through the core's scheduler: sync work on the server
 * thread (the global region on Folia), the rest on a worker thread.
 */
package io.github.garmerio.rtp.bukkit.commands.test;

import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

/** Test-command scheduler for Bukkit. */
public final class BukkitTestUmbrellaScheduler implements TestUmbrellaContext.Scheduler {
    @Override
    public void runSync(Runnable task) {
        RTPRuntime.scheduler().runTask(task);
    }

    @Override
    public void runAsync(Runnable task) {
        RTPRuntime.scheduler().runTaskAsynchronously(task);
    }
}
