/*
 * Encodes commands and decodes replies of the Redis serialization protocol (RESP2). A command goes
 * out as an array of bulk strings. A reply comes back as a String (simple string), a Long
 * (integer), a byte[] or null (bulk string), or a List of these (array). An error reply is thrown
 * as RespError, which leaves the connection usable; any other IOException means the stream is out
 * of step and the connection must be dropped.
 */
package io.github.garmerio.rtp.proxy.common.transport.redis.resp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** RESP2 wire format. */
public final class RespProtocol {

    private static final byte[] CRLF = {'\r', '\n'};

    private RespProtocol() {
    }

    /** An error reply sent by the server ("-ERR ..."). */
    public static final class RespError extends IOException {
        public RespError(String message) {
            super(message);
        }
    }

    public static String toUtf8(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** Writes {@code *N\r\n} followed by one {@code $len\r\nbytes\r\n} per argument. */
    static void writeCommand(OutputStream out, String... args) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
        buf.write(('*' + Integer.toString(args.length)).getBytes(StandardCharsets.US_ASCII));
        buf.write(CRLF);
        for (String arg : args) {
            byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
            buf.write(('$' + Integer.toString(bytes.length)).getBytes(StandardCharsets.US_ASCII));
            buf.write(CRLF);
            buf.write(bytes);
            buf.write(CRLF);
        }
        buf.writeTo(out);
        out.flush();
    }

    static Object readReply(InputStream in) throws IOException {
        int type = in.read();
        if (type < 0) throw new EOFException("connection closed by server");
        String line = readLine(in);
        switch (type) {
            case '+':
                return line;
            case '-':
                throw new RespError(line);
            case ':':
                return Long.parseLong(line);
            case '$': {
                int len = Integer.parseInt(line);
                // $-1 is the null bulk string, e.g. GET on a missing key.
                if (len < 0) return null;
                byte[] data = in.readNBytes(len);
                if (data.length < len) throw new EOFException("truncated bulk string");
                readLine(in);
                return data;
            }
            case '*': {
                int count = Integer.parseInt(line);
                if (count < 0) return null;
                List<Object> items = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // An error inside an array (e.g. from EXEC) is kept as an element instead of
                    // aborting the read, so the stream stays in step.
                    try {
                        items.add(readReply(in));
                    } catch (RespError e) {
                        items.add(e);
                    }
                }
                return items;
            }
            default:
                throw new IOException("unexpected RESP type byte: " + (char) type);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(16);
        int b;
        while ((b = in.read()) != '\r') {
            if (b < 0) throw new EOFException("connection closed mid-line");
            line.write(b);
        }
        if (in.read() != '\n') throw new IOException("malformed RESP line ending");
        return line.toString(StandardCharsets.UTF_8);
    }
}
