/*
 * Exercises two server-API pieces directly. The first is DispatchingWorldEventHook's block-break
 * fan-out, with cancellation and unsubscription. The second is EmbeddedHttpServer's exact-path
 * routing, with a query parameter and a path that has no route.
 */
package io.github.garmerio.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.server.api.http.EmbeddedHttpServer;
import io.github.garmerio.server.api.http.EmbeddedHttpServer.HttpResponsePayload;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ServerApiHooksTest {

    @Test
    void blockBreakReachesSubscriberAndItsCancelComesBack() throws Exception {
        DispatchingWorldEventHook hook = new DispatchingWorldEventHook();
        List<String> seen = new ArrayList<>();
        // The AutoCloseable returned here is how to unsubscribe. This handler records every break
        // and cancels only diamond ore.
        AutoCloseable sub = hook.onBlockBreak(ctx -> {
            seen.add(ctx.blockKey() + "@" + ctx.x() + "," + ctx.y() + "," + ctx.z());
            if (ctx.blockKey().endsWith("diamond_ore")) ctx.cancel();
        });
        // This handler always throws and is never closed. The later assertions are reached, so
        // fireBlockBreak does not pass the exception on, and the recording handler still sees both
        // events.
        hook.onBlockBreak(ctx -> { throw new IllegalStateException("a failing handler does not stop the others"); });
        BlockBreakContext diamond = new BlockBreakContext(UUID.randomUUID(), "world", 1, 12, 3, "minecraft:diamond_ore", "minecraft:plains");
        BlockBreakContext dirt = new BlockBreakContext(null, "world", 4, 64, 5, "minecraft:dirt", "minecraft:plains");
        hook.fireBlockBreak(diamond);
        hook.fireBlockBreak(dirt);
        // Cancellation is read back from the same context object the handler received.
        assertTrue(diamond.isCancelled());
        assertFalse(dirt.isCancelled());
        assertEquals(List.of("minecraft:diamond_ore@1,12,3", "minecraft:dirt@4,64,5"), seen);

        sub.close();
        hook.fireBlockBreak(new BlockBreakContext(null, "world", 0, 0, 0, "minecraft:stone", ""));
        // After close the recording handler is gone, so the stone break adds nothing, while the
        // throwing handler still runs.
        assertEquals(2, seen.size());
    }

    @Test
    void embeddedServerServesARouteAndA404() throws Exception {
        try (EmbeddedHttpServer server = new EmbeddedHttpServer("rtp-http-test")) {
            // queryParam falls back to "default" when region is absent; this request gives nether.
            server.onExact("/status", ctx -> HttpResponsePayload.json(200, "{\"region\":\"" + ctx.queryParam("region", "default") + "\"}"));
            // Port 0 lets the system pick a free port, and start returns the one it bound.
            int port = server.start("127.0.0.1", 0, 1);
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> ok = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/status?region=nether")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, ok.statusCode());
            assertEquals("{\"region\":\"nether\"}", ok.body());
            HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/nope")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // A path with no route gets 404.
            assertEquals(404, missing.statusCode());
        }
    }
}
