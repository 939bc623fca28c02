package io.github.garmerio.rtp.common.database.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespConnection;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespPool;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespProtocol;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Redis address from system properties rtp.test.redis.host/port, defaulting to the local server. */
class RedisMetricBucketAccessorTest {

    static RespPool pool() {
        return new RespPool(System.getProperty("rtp.test.redis.host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("rtp.test.redis.port", "6379")), 2_000, 4);
    }

    @Test
    void errorReplyIsThrownAndLeavesTheConnectionUsable() throws Exception {
        String key = "rtp:test:" + UUID.randomUUID();
        try (RespPool pool = pool(); RespConnection c = pool.getResource()) {
            assertEquals("OK", c.executeCommand("SET", key, "plain"));
            assertThrows(RespProtocol.RespError.class, () -> c.executeCommand("ZADD", key, "1", "m"));
            assertEquals("plain", RespProtocol.toUtf8((byte[]) c.executeCommand("GET", key)));
            assertEquals(1L, c.executeCommand("DEL", key));
            assertEquals(List.of(), c.executeCommand("ZRANGEBYSCORE", key, "0", "1"));
        }
    }
}
