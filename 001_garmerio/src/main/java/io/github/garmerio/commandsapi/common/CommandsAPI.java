/*
 * Shared state of the command framework: the id that stands for the console and every other
 * non-player sender, the message sink a platform installs to reach players, and the queue of
 * dispatched commands that execute() runs on the caller's thread.
 */
package io.github.garmerio.commandsapi.common;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class CommandsAPI {
    /** Caller id of the console, command blocks and any other non-player sender. */
    public static final UUID serverId = new UUID(0L, 0L);

    private static volatile BiConsumer<UUID, String> messageSink;
    private static final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    private CommandsAPI() {
    }

    public static BiConsumer<UUID, String> getMessageSink() {
        return messageSink;
    }

    public static void setMessageSink(BiConsumer<UUID, String> sink) {
        messageSink = sink;
    }

    /**
     * The route for messages to one caller: a player goes through the installed sink; the server
     * id (whose real sender may be a command block), a null id, or a missing sink use the fallback.
     */
    public static Consumer<String> messageMethodFor(UUID callerId, Consumer<String> fallback) {
        BiConsumer<UUID, String> sink = messageSink;
        if (sink == null || callerId == null || callerId.equals(serverId)) return fallback;
        return message -> sink.accept(callerId, message);
    }

    /** Queues work for the next {@link #execute()}; dispatched commands wait here. */
    static void queue(Runnable work) {
        pending.add(work);
    }

    /** Runs every queued piece of work, including work queued while running, in order. */
    public static void execute() {
        Runnable work;
        while ((work = pending.poll()) != null) {
            work.run();
        }
    }
}
