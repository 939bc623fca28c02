/*
 * Defines the hook a menu front-end calls to prompt for one parameter value in an anvil-style text
 * UI. The boolean result tells the caller whether to fall back to another input screen. The
 * six-argument overload adds a run-or-stage mode and an optional sink. By default it drops both
 * and forwards to the four-argument form, so a lambda that implements only the basic method still
 * works.
 */
package io.github.garmerio.menu.api;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Optional cross-platform hook that opens an anvil-style input UI for a submenu
 * parameter.
 *
 * <p>Implementations return {@code false} when they cannot open the UI, so the caller
 * can fall back to a book input screen.</p>
 */
@FunctionalInterface
public interface AnvilInputOpener {

    /**
     * Open the anvil input (or return {@code false} to fall back to a book input
     * screen).
     *
     * @param viewer      player UUID that should see the anvil UI
     * @param parentPath  submenu command segments (no leading slash)
     * @param paramName   the param being prompted
     * @param prefill     text to pre-fill the anvil rename slot (may be empty)
     * @return {@code true} when the UI was opened
     */
    boolean open(UUID viewer, List<String> parentPath, String paramName, String prefill);

    /**
     * Extended prompt hook carrying the input {@link MenuAction.Mode} and an optional staging sink.
     *
     * The default ignores mode and sink and delegates to the basic overload.
     */
    default boolean open(
            UUID viewer,
            List<String> parentPath,
            String paramName,
            String prefill,
            MenuAction.Mode mode,
            @Nullable StagingSink sink
    ) {
        // Mode and sink are dropped here, so an opener that implements only the basic method
        // treats RUN and STAGE prompts alike. Override this overload to route STAGE submissions to
        // the sink.
        return open(viewer, parentPath, paramName, prefill);
    }

    // Optional sink the opener can call stage(...) on instead of running.
    // Defaults to a no-op.
    default void setStagingSink(@Nullable StagingSink sink) {
        // no-op
    }

    @FunctionalInterface
    interface StagingSink {
        /**
         * Receives one submitted value, keyed by viewer, param name and field key, in place of
         * running a command.
         */
        void stage(UUID viewer, String paramName, String fieldKey, String value);
    }
}
