/*
 * Keys of a region's shape section; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes;

public enum ShapeKeys {
    name,
    radius,
    centerRadius,
    centerX,
    centerZ
}
