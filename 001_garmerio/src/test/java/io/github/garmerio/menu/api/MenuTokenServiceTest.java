/*
 * Checks how MenuTokenService ties an issued token to one viewer and one action: a plain issue
 * redeems once, while a token issued with false keeps redeeming for its own viewer until the
 * injected clock reaches the configured duration.
 */
package io.github.garmerio.menu.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class MenuTokenServiceTest {
    private final UUID viewer = UUID.randomUUID();
    private final MenuAction action = new MenuAction.RunCommand("rtp", "test");

    @Test
    void oneTimeTokenRedeemsOnce() {
        MenuTokenService service = new MenuTokenService();
        String token = service.issue(viewer, action);
        assertEquals(Optional.of(action), service.redeem(viewer, token));
        assertTrue(service.redeem(viewer, token).isEmpty());
    }

    @Test
    void otherViewerAndExpiredTokensAreRefused() {
        AtomicLong clock = new AtomicLong();
        MenuTokenService service = new MenuTokenService(4, Duration.ofSeconds(1), clock::get);
        String reusable = service.issue(viewer, action, false);
        // A stranger's attempt is refused without using up the token, as the next two redeems by
        // the owner show.
        assertTrue(service.redeem(UUID.randomUUID(), reusable).isEmpty());
        assertEquals(Optional.of(action), service.redeem(viewer, reusable));
        assertEquals(Optional.of(action), service.redeem(viewer, reusable));
        // Advancing the clock by exactly one second, in nanoseconds, already expires the token, so
        // its lifetime ends at the duration itself.
        clock.set(Duration.ofSeconds(1).toNanos());
        assertTrue(service.redeem(viewer, reusable).isEmpty());
    }
}
