/*
 * Registers one error code for a shape whose radius is not larger than its centerRadius, and lists
 * the two places that rule is checked: region definition files and the defaults section of
 * config.yml. Both entries name the same two fields, use chunk units and report the same code, so
 * the failure reads alike wherever it appears.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.bit.config.ConfigConstraint;
import io.github.garmerio.rtp.common.selection.region.util.SpatialUnit;

import java.util.List;

/**
 * Constraint data for region/default shape fields checked during
 * configuration validation.
 */
public final class RegionConfigConstraints {
    /**
     * Registered during class initialization, so the code exists once this class is first loaded;
     * both constraint entries share this one instance.
     */
    public static final BitCode SHAPE_RADIUS_NOT_ABOVE_CENTER =
            RtpBitCodes.RTP.register(
                    1401,
                    "RTP_SHAPE_RADIUS_NOT_ABOVE_CENTER",
                    System.Logger.Level.ERROR,
                    BitTier.PBIT,
                    "config",
                    "",
                    "Set shape.radius greater than shape.centerRadius; an equal or larger inner hole leaves no landing area."
            );

    /**
     * List.of yields an unmodifiable list, so callers cannot add or remove constraints at runtime.
     */
    public static final List<ConfigConstraint> CONSTRAINTS = List.of(
            new ConfigConstraint(
                    "definitions/regions/",
                    "shape",
                    "centerRadius",
                    "radius",
                    false,
                    SpatialUnit.CHUNK,
                    SHAPE_RADIUS_NOT_ABOVE_CENTER
            ),
            new ConfigConstraint(
                    "config.yml",
                    "defaults.shape",
                    "centerRadius",
                    "radius",
                    false,
                    SpatialUnit.CHUNK,
                    SHAPE_RADIUS_NOT_ABOVE_CENTER
            )
    );

    /**
     * The private constructor means no instances exist; only the static members are used.
     */
    private RegionConfigConstraints() {
    }
}
