/*
 * The request a spot is being generated for: the player, the region, when the request started
 * (System.nanoTime) and the future its result completes.
 */
package io.github.garmerio.rtp.api.selection;

import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.annotations.PublicApi;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

@PublicApi
public record GenerationContext(UUID playerId, String region, long startNanos, CompletableFuture<RTPResult> result) {
}
