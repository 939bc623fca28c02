/*
 * Every default here does nothing: the three wrap and resolve methods return null and command
 * dispatch ignores its input.
 */
package io.github.garmerio.server.api;

public interface EffectHandleBridge {
    default Object wrapEffectPlayer(Object player) {
        return null;
    }

    default Object wrapEffectLocation(Object location) {
        return null;
    }

    default Object resolveEffectPlayerAt(Object location) {
        return null;
    }

    default void dispatchConsoleCommand(String command) {
        // no-op by default
    }
}
