/*
 * One socket to a Redis server. executeCommand writes a command and blocks for its reply. A
 * connection taken from a RespPool goes back to the pool on close, unless an I/O failure broke it,
 * in which case close drops the socket. A server error reply does not break the connection.
 */
package io.github.garmerio.rtp.proxy.common.transport.redis.resp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** A pooled Redis connection speaking RESP2. */
public final class RespConnection implements AutoCloseable {

    private final RespPool pool;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private boolean broken;

    RespConnection(RespPool pool, Socket socket) throws IOException {
        this.pool = pool;
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Sends one command, e.g. {@code executeCommand("ZADD", key, "60", member)}, and returns its
     * reply: String, Long, byte[], null or a List of these.
     */
    public Object executeCommand(String... args) throws IOException {
        if (broken) throw new IOException("connection is broken");
        try {
            RespProtocol.writeCommand(out, args);
            return RespProtocol.readReply(in);
        } catch (RespProtocol.RespError e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            broken = true;
            throw e;
        }
    }

    boolean isBroken() {
        return broken || socket.isClosed();
    }

    void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing to do for a socket that fails to close.
        }
    }

    @Override
    public void close() {
        pool.release(this);
    }
}
