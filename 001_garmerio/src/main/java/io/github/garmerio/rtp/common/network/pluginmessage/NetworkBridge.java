/*
 * A platform's plug-in message channel to the proxy, supplied through NetworkHooks. Network mode
 * opens one at boot and closes it at shutdown, which unregisters its channels.
 */
package io.github.garmerio.rtp.common.network.pluginmessage;

/** Plug-in message channel to the proxy. */
public interface NetworkBridge extends AutoCloseable {
    @Override
    void close();
}
