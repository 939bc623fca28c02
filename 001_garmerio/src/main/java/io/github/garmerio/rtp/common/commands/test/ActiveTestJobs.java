/*
 * The test jobs running for each caller, each with the action that cancels it. register adds a
 * job and returns the action that removes it again (once, whatever happens); cancel runs the cancel
 * action of every job of a caller.
 */
package io.github.garmerio.rtp.common.commands.test;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

public final class ActiveTestJobs {
    private static final Map<UUID, List<Job>> JOBS = new ConcurrentHashMap<>();

    private ActiveTestJobs() {
    }

    /** A running test: its name and the action that asks it to stop. */
    public record Job(String name, Runnable cancel) {
        public Job {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(cancel, "cancel");
        }
    }

    /** Adds {@code job} for {@code caller} (null: the console); the result removes it. */
    public static Runnable register(@Nullable UUID caller, Job job) {
        UUID owner = caller == null ? RTPAPI.serverId : caller;
        JOBS.compute(owner, (id, jobs) -> {
            List<Job> list = jobs != null ? jobs : new CopyOnWriteArrayList<>();
            list.add(job);
            return list;
        });
        return () -> JOBS.computeIfPresent(owner, (id, jobs) -> {
            jobs.remove(job);
            return jobs.isEmpty() ? null : jobs;
        });
    }

    /** Asks every job of {@code caller} to stop; returns the names of the jobs asked. */
    public static List<String> cancel(UUID caller) {
        List<Job> jobs = JOBS.get(caller);
        if (jobs == null) return List.of();
        for (Job job : jobs) {
            try {
                job.cancel().run();
            } catch (RuntimeException e) {
                RTPRuntime.log(Level.WARNING, "[RTP test] cancel of " + job.name() + " failed", e);
            }
        }
        return jobs.stream().map(Job::name).toList();
    }
}
