/*
 * The paster a world starts with: it reads schematic files through the shared SchematicFileLoader
 * and places their blocks through the world itself.
 */
package io.github.garmerio.rtp.api.schematic;

public class WorldBlockSchematicPaster extends AbstractFileSchematicPaster {
}
