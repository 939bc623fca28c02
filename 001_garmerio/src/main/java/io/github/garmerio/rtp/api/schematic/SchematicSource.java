/*
 * Where a schematic comes from; its members come with the file loader that reads it.
 */
package io.github.garmerio.rtp.api.schematic;

/** Source of a schematic. */
public interface SchematicSource {
}
