/*
 * Integer block position with x, y and z inside a schematic.
 */
package io.github.garmerio.rtp.api.schematic;

public interface SchematicCoordinate {
    int x();

    int y();

    int z();
}
