/*
 * Read-only view of a decoded chunk column: its block sections, biome sections and the
 * MOTION_BLOCKING_NO_LEAVES heightmap. Built from .mca NBT by AnvilReader.toView and from .lca
 * frames by LcaRegionReader; block palettes hold plain block ids without properties.
 */
package io.github.garmerio.anvil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chunk view answering block and biome lookups at chunk-local x, z (0..15) and world y.
 */
public record AnvilChunkView(int dataVersion, List<PaletteSection> sections, long[] heightmap,
                             List<BiomePaletteSection> biomeSections) {

    /** Block id at the position, or null when no section covers y. */
    public String blockIdAt(int x, int y, int z) {
        int sy = Math.floorDiv(y, 16);
        for (PaletteSection s : sections) {
            if (s.sectionY() == sy) return s.blockIdAt(x, y, z);
        }
        return null;
    }

    /** Biome id at the position, or null when no biome section covers y. */
    public String getBiomeAt(int x, int y, int z) {
        int sy = Math.floorDiv(y, 16);
        for (BiomePaletteSection s : biomeSections) {
            if (s.sectionY() == sy) return s.biomeAt(x, y, z);
        }
        return null;
    }

    /** Every biome id named in any biome palette, in first-seen order. */
    public Set<String> getBiomesPresent() {
        Set<String> out = new LinkedHashSet<>();
        for (BiomePaletteSection s : biomeSections) out.addAll(s.palette());
        return out;
    }

    /** Bottom block Y of the lowest section, or 0 for a view without sections. */
    public int minHeight() {
        return sections.stream().mapToInt(PaletteSection::sectionY).min().orElse(0) * 16;
    }
}
