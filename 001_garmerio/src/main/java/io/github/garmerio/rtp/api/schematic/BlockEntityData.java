/*
 * One block entity carried by a decoded schematic; its members come with the decoder that fills it.
 */
package io.github.garmerio.rtp.api.schematic;

/** Block entity of a schematic. */
public interface BlockEntityData {
}
