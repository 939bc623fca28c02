/*
 * Lists pairwise value checks for action definition files under definitions/actions/. Each check
 * ties together a section path, two key names, a block spatial unit and the bit code to raise. The
 * class holds no logic; callers read the checks from CONSTRAINTS.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.bit.config.ConfigConstraint;
import io.github.garmerio.rtp.common.selection.region.util.SpatialUnit;

import java.util.List;

public final class ActionConfigConstraints {

    static final String ACTIONS_DIRECTORY = "definitions/actions/";

    /**
     * Shared by all three centerRadius/radius entries. Its remediation text states that radius
     * must be greater than centerRadius.
     */
    public static final BitCode RADIUS_NOT_ABOVE_CENTER = RtpBitCodes.RTP.register(1402,
            "RTP_ACTION_RADIUS_NOT_ABOVE_CENTER", System.Logger.Level.ERROR, BitTier.PBIT, "config",
            "", "Set radius greater than centerRadius in the action's placement or confinement block.");
    public static final BitCode SHRINK_ABOVE_INITIAL = RtpBitCodes.RTP.register(1403,
            "RTP_ACTION_SHRINK_ABOVE_INITIAL", System.Logger.Level.ERROR, BitTier.PBIT, "config",
            "", "Set confinement.shrinkTo at most confinement.initialSize; the border only shrinks.");

    /**
     * The centerRadius check is listed for three sections, so it covers values under
     * placement.shape, confinement.shape or directly in confinement. The shrinkTo entry passes
     * true where the others pass false.
     */
    public static final List<ConfigConstraint> CONSTRAINTS = List.of(
            new ConfigConstraint(ACTIONS_DIRECTORY, "placement.shape", "centerRadius",
                    "radius", false, SpatialUnit.BLOCK, RADIUS_NOT_ABOVE_CENTER),
            new ConfigConstraint(ACTIONS_DIRECTORY, "confinement.shape", "centerRadius",
                    "radius", false, SpatialUnit.BLOCK, RADIUS_NOT_ABOVE_CENTER),
            new ConfigConstraint(ACTIONS_DIRECTORY, "confinement", "centerRadius",
                    "radius", false, SpatialUnit.BLOCK, RADIUS_NOT_ABOVE_CENTER),
            new ConfigConstraint(ACTIONS_DIRECTORY, "confinement", "shrinkTo",
                    "initialSize", true, SpatialUnit.BLOCK, SHRINK_ABOVE_INITIAL)
    );

    private ActionConfigConstraints() {
    }
}
