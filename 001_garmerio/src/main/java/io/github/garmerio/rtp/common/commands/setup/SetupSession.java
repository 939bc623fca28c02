/*
 * One caller's region setup in progress: the last step done and the values chosen so far. A radius
 * is a positive distance with a unit, km (1000 blocks), b (blocks) or c (chunks of 16 blocks), or
 * a bare number of blocks; isValidRadius accepts what radiusBlocks can read, up to the 30,000,000
 * block world edge.
 */
package io.github.garmerio.rtp.common.commands.setup;

import io.github.garmerio.rtp.common.selection.region.util.DistanceParser;
import io.github.garmerio.rtp.common.selection.region.util.SpatialUnit;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public final class SetupSession {
    static final double MAX_RADIUS_BLOCKS = 30_000_000d;

    private volatile String stage = "";
    private volatile String radiusChoice;
    private volatile double radiusBlocks = Double.NaN;

    SetupSession() {
    }

    public String stage() {
        return stage;
    }

    void setStage(String stage) {
        this.stage = stage;
    }

    public static boolean isValidRadius(@Nullable String text) {
        double blocks = radiusBlocks(text);
        return blocks > 0 && blocks <= MAX_RADIUS_BLOCKS;
    }

    /** The distance {@code text} names, in blocks; NaN when it is not a distance. */
    public static double radiusBlocks(@Nullable String text) {
        if (text == null) return Double.NaN;
        String trimmed = text.strip().toLowerCase(Locale.ROOT);
        if (trimmed.endsWith("km")) {
            DistanceParser.ParsedDistance km = DistanceParser.parse(trimmed.substring(0, trimmed.length() - 2), SpatialUnit.BLOCK);
            return km == null ? Double.NaN : km.toBlocks() * 1000d;
        }
        DistanceParser.ParsedDistance distance = DistanceParser.parse(trimmed, SpatialUnit.BLOCK);
        if (distance == null || !Double.isFinite(distance.toBlocks())) return Double.NaN;
        return distance.toBlocks();
    }

    /** Records an accepted radius as written and in blocks. */
    public void setRadiusChoice(String choice) {
        this.radiusChoice = choice;
        this.radiusBlocks = radiusBlocks(choice);
    }

    @Nullable
    public String radiusChoice() {
        return radiusChoice;
    }

    public double radiusBlocks() {
        return radiusBlocks;
    }
}
