/*
 * Names the fixed set of geometry styles in the volumetric package.
 */
package io.github.garmerio.effectsapi.common.volumetric;

public enum GeometryStyle {
	OUTLINE,
	CORNER_BRACKETS,
	BEAM,
	SWIRL,
	PULSE,
	DUST_WALL
}
