/*
 * Hands out RespConnections to one Redis server and keeps up to maxIdle returned ones for reuse.
 * The target is a host name or a redis:// or rediss:// URL; the URL may carry a password
 * (redis://:secret@host:6379) and a database index (/2), and rediss:// connects over TLS. A new
 * connection authenticates and selects the database before it is handed out.
 */
package io.github.garmerio.rtp.proxy.common.transport.redis.resp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Small connection pool for the RESP client. */
public final class RespPool implements AutoCloseable {

    private final String host;
    private final int port;
    private final String password;
    private final int database;
    private final boolean tls;
    private final int timeoutMs;
    private final int maxIdle;
    private final ConcurrentLinkedDeque<RespConnection> idle = new ConcurrentLinkedDeque<>();
    private final AtomicInteger idleCount = new AtomicInteger();
    private volatile boolean closed;

    /**
     * @param hostOrUrl   a host name, or a {@code redis[s]://[:password@]host[:port][/db]} URL whose
     *                    parts override {@code port}
     * @param port        port used when {@code hostOrUrl} names none
     * @param timeoutMs   connect and read timeout
     * @param maxIdle     connections kept for reuse
     */
    public RespPool(String hostOrUrl, int port, int timeoutMs, int maxIdle) {
        String h = hostOrUrl == null || hostOrUrl.isBlank() ? "localhost" : hostOrUrl.trim();
        String pw = null;
        int db = 0;
        boolean secure = false;
        if (h.startsWith("redis://") || h.startsWith("rediss://")) {
            URI uri = URI.create(h);
            secure = "rediss".equals(uri.getScheme());
            if (uri.getPort() > 0) port = uri.getPort();
            String info = uri.getUserInfo();
            // "user:pass" or ":pass"; only the password is sent (AUTH <password>).
            if (info != null && !info.isEmpty()) pw = info.substring(info.indexOf(':') + 1);
            String path = uri.getPath();
            if (path != null && path.length() > 1) db = Integer.parseInt(path.substring(1));
            h = uri.getHost();
        }
        this.host = h;
        this.port = port > 0 ? port : 6379;
        this.password = pw;
        this.database = db;
        this.tls = secure;
        this.timeoutMs = Math.max(1, timeoutMs);
        this.maxIdle = Math.max(0, maxIdle);
    }

    /** Borrows a connection; close it to give it back. */
    public RespConnection getResource() throws IOException {
        if (closed) throw new IOException("pool is closed");
        RespConnection conn;
        while ((conn = idle.pollFirst()) != null) {
            idleCount.decrementAndGet();
            if (!conn.isBroken()) return conn;
            conn.closeSocket();
        }
        return open();
    }

    private RespConnection open() throws IOException {
        Socket socket = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        try {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            socket.setTcpNoDelay(true);
            RespConnection conn = new RespConnection(this, socket);
            if (password != null) conn.executeCommand("AUTH", password);
            if (database != 0) conn.executeCommand("SELECT", Integer.toString(database));
            return conn;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    void release(RespConnection conn) {
        if (closed || conn.isBroken() || idleCount.get() >= maxIdle) {
            conn.closeSocket();
            return;
        }
        idleCount.incrementAndGet();
        idle.offerFirst(conn);
    }

    @Override
    public void close() {
        closed = true;
        RespConnection conn;
        while ((conn = idle.pollFirst()) != null) {
            idleCount.decrementAndGet();
            conn.closeSocket();
        }
    }
}
