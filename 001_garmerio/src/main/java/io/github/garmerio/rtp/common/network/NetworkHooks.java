/*
 * Holds four process-wide settings as static volatile fields with plain getter and setter pairs:
 * the command hook, the bridge factory, the backend state sampler factory and the lobby flag.
 * Setters store whatever they are given, null included, and the last write wins. Nothing orders or
 * validates these writes against readers.
 */
package io.github.garmerio.rtp.common.network;

import io.github.garmerio.rtp.api.network.NetworkCommandHook;
import io.github.garmerio.rtp.common.network.pluginmessage.NetworkBridge;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Process-wide network wiring.
 *
 * <p>The fields are {@code volatile} so writes through the setters are visible to readers of the
 * getters; the getters/setters are the only access path.
 *
 * <p>Defaults preserve standalone behavior: {@link NetworkCommandHook#LOCAL_ONLY} keeps every
 * command on the local queue, and both factories are {@code null} so no bridge or backend state is
 * installed unless the active backend supplies one.
 */
public final class NetworkHooks {

    /**
     * A setter can replace the LOCAL_ONLY default with any hook, including null.
     */
    private static volatile NetworkCommandHook commandHook = NetworkCommandHook.LOCAL_ONLY;
    /**
     * Stays null until a backend installs one, so callers of bridgeFactory() get null in
     * standalone use.
     */
    private static volatile Supplier<NetworkBridge> bridgeFactory;
    /**
     * The factory is called with a Boolean argument. It stays null unless a backend sets it.
     */
    private static volatile Function<Boolean, BackendStateSampler> backendStateSamplerFactory;

    /** Lobby mode flag. Default {@code false} preserves standalone behavior. */
    private static volatile boolean lobbyMode = false;

    private NetworkHooks() {
    }

    public static NetworkCommandHook commandHook() {
        return commandHook;
    }

    public static void setCommandHook(NetworkCommandHook hook) {
        commandHook = hook;
    }

    public static Supplier<NetworkBridge> bridgeFactory() {
        return bridgeFactory;
    }

    public static void setBridgeFactory(Supplier<NetworkBridge> factory) {
        bridgeFactory = factory;
    }

    public static Function<Boolean, BackendStateSampler> backendStateSamplerFactory() {
        return backendStateSamplerFactory;
    }

    public static void setBackendStateSamplerFactory(Function<Boolean, BackendStateSampler> factory) {
        backendStateSamplerFactory = factory;
    }

    /** Whether this backend is in lobby mode. */
    public static boolean lobbyMode() {
        return lobbyMode;
    }

    /** Sets lobby mode at runtime. */
    public static void setLobbyMode(boolean value) {
        lobbyMode = value;
    }
}
