/*
 * Declares seven named constants with no fields or methods, usable as keys.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

public enum GenericVerticalAdjustorKeys {
    minY,
    maxY,
    direction,
    requireSkyLight,
    maxSlope,
    slopeRadius,
    maxHillAngle
}
