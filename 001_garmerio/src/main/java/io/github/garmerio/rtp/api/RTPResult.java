/*
 * How a teleport request ended: the landing location on success, else the failure cause (a
 * FailTypes name); attempts counts the spots tried.
 */
package io.github.garmerio.rtp.api;

import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.world.RTPLocation;

@PublicApi
public record RTPResult(boolean isSuccess, RTPLocation location, String failure, long attempts) {
    public static RTPResult success(RTPLocation location, long attempts) {
        return new RTPResult(true, location, null, attempts);
    }

    public static RTPResult failure(String cause, long attempts) {
        return new RTPResult(false, null, cause, attempts);
    }

    @Override
    public String toString() {
        return isSuccess ? "RTPResult[success at " + location + " after " + attempts + " attempt(s)]"
                : "RTPResult[failed: " + failure + " after " + attempts + " attempt(s)]";
    }
}
