/*
 * Optional command hooks that an RTP adapter overrides as needed. Every default does nothing or
 * reports that it did not handle the command. The future-returning capture overload and
 * dispatchConsoleCommand are built on the two boolean methods, so overriding those alone is enough
 * to enable them.
 */
package io.github.garmerio.server.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Optional command-dispatch integration surface for RTP adapters.
 */
public interface CommandDispatchAccessor {

    /**
     * Register all RTP commands as a native platform command tree.
     *
     * @param rootCommand platform-specific command object (opaque to SPI)
     * @param aliases     command names/aliases to register
     */
    default void registerCommands(Object rootCommand, String... aliases) {
        registerCommands(rootCommand, null, aliases);
    }

    /**
     * Register a command tree as {@link #registerCommands(Object, String...)} does; when
     * {@code refused} is given, each name the platform already holds is left to its holder and
     * handed to it with the reason.
     *
     * @return closing it takes the command off the platform
     */
    default AutoCloseable registerCommands(Object rootCommand, BiConsumer<String, String> refused, String... aliases) {
        return () -> { };
    }

    /**
     * Execute a command string as the given player UUID (or console when {@code null}).
     *
     * @param senderId player UUID or {@code null} for console
     * @param commandLine RTP command line (without leading {@code /})
     * @return {@code true} when the command was handled by this adapter
     */
    default boolean executeCommand(UUID senderId, String commandLine) {
        // Not handled by default, which also makes dispatchConsoleCommand a no-op unless this
        // method is overridden.
        return false;
    }

    /**
     * Dispatch a console command and provide each response line via {@code lineConsumer}.
     * Adapters may override this when command output can be observed directly.
     *
     * @param commandLine console command line (without leading {@code /})
     * @param lineConsumer per-line callback for captured output
     * @return {@code true} when command dispatch was started
     */
    default boolean executeCommandWithCapture(String commandLine, Consumer<String> lineConsumer) {
        return false;
    }

    /**
     * Dispatch a console command and collect response lines.
     *
     * @param commandLine console command line (without leading {@code /})
     * @return future completing with captured output lines
     */
    default CompletableFuture<List<String>> executeCommandWithCapture(String commandLine) {
        CompletableFuture<List<String>> future = new CompletableFuture<>();
        List<String> lines = new CopyOnWriteArrayList<>();
        // Lines are collected only through the callback into a thread-safe list. Without an
        // override the call returns false and the future holds an empty list.
        boolean dispatched = executeCommandWithCapture(commandLine, lines::add);
        if (!dispatched) {
            future.complete(Collections.emptyList());
        } else {
            // The future completes before this method returns, holding the live list. Lines that
            // the adapter delivers later still appear in that same list.
            future.complete(lines);
        }
        return future;
    }

    /**
     * Dispatch a command as if issued from console.
     *
     * @param command command without leading slash
     */
    default void dispatchConsoleCommand(String command) {
        // Null or empty commands are skipped. Otherwise the command runs with a null sender,
        // meaning console, and the handled flag is discarded.
        if (command == null || command.isEmpty()) return;
        executeCommand(null, command);
    }
}
