/*
 * Works out whether chunk tickets need a radius of 1 or 0 around selected chunks. It scans every
 * permanent and temporary region in the active selection, collects the max hill angle of each
 * vertical adjustor that is an AbstractVerticalAdjustor, and returns 1 if any angle is
 * non-negative. The result is kept in a volatile snapshot and reused for one second, so frequent
 * callers do not walk all regions each time.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors.AbstractVerticalAdjustor;
import io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors.VerticalAdjustor;

import java.util.ArrayList;
import java.util.List;

/** Determines the chunk ticket distance from the regions' vertical adjustors. */
public final class TicketFootprint {
    /**
     * One second, in nanoseconds.
     */
    private static final long CACHE_NANOS = 1_000_000_000L;
    /**
     * A distance of -1 marks the cache as empty, so the first call always computes.
     */
    private static volatile Snapshot snapshot = new Snapshot(0L, -1);

    private TicketFootprint() {}

    /**
     * Ticket distance: 1 if any region's vertical adjustor has a non-negative max hill angle,
     * otherwise 0. The result is cached for one second.
     */
    public static int ticketDistance() {
        long now = System.nanoTime();
        Snapshot current = snapshot;
        // A snapshot is reused only if it holds a real distance and was taken less than
        // CACHE_NANOS ago by System.nanoTime.
        if (current.distance >= 0 && now - current.createdNanos < CACHE_NANOS) {
            return current.distance;
        }
        List<Double> hillAngles = new ArrayList<>();
        SelectionAPI selection = ActiveSelection.get();
        // With no active selection, no angles are collected and the distance is 0.
        if (selection != null) {
            selection.permRegionLookup.values().forEach(region -> addHillAngle(region, hillAngles));
            selection.tempRegions.values().forEach(region -> addHillAngle(region, hillAngles));
        }
        int distance = requiredDistance(hillAngles);
        snapshot = new Snapshot(now, distance);
        return distance;
    }

    private static void addHillAngle(Region region, List<Double> hillAngles) {
        VerticalAdjustor<?> adjustor = region.getVert();
        // Other adjustor types give no angle and so cannot raise the distance.
        if (adjustor instanceof AbstractVerticalAdjustor<?> vertical) {
            hillAngles.add(vertical.maxHillAngle());
        }
    }

    /** Returns 1 if any angle is non-null and non-negative, otherwise 0. */
    static int requiredDistance(Iterable<Double> maxHillAngles) {
        for (Double maxHillAngle : maxHillAngles) {
            // For example, the angles [-1.0, null, 30.0] give 1 because of the 30.0, while an
            // empty list gives 0.
            if (maxHillAngle != null && maxHillAngle >= 0) {
                return 1;
            }
        }
        return 0;
    }

    /** Package-visible cache reset for tests. */
    static void resetForTesting() {
        // Restoring the -1 marker forces the next ticketDistance call to recompute.
        snapshot = new Snapshot(0L, -1);
    }

    private record Snapshot(long createdNanos, int distance) {}
}
