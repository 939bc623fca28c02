/*
 * Registers four Anvil verification codes and a time-bounded diagnostic component that checks one
 * chunk of real region data on disk. Control runs from checkLiveWorld, which picks the first world
 * whose region directory holds a usable file. It then passes to checkWorld, which walks that
 * directory's files in sorted order, and to checkRegionFile, which reads the bytes and decodes the
 * first fully generated chunk. Finally validateChunkEntry turns that chunk into findings. Every
 * missing-data case ends in worldUnavailableReport, and every finding passes through
 * BitSeverityPolicy before it reaches a report.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.anvil.AnvilChunkView;
import io.github.garmerio.anvil.AnvilReader;
import io.github.garmerio.anvil.BiomePaletteSection;
import io.github.garmerio.anvil.DataVersionSupport;
import io.github.garmerio.anvil.DynamicZstdBinding;
import io.github.garmerio.anvil.LinearRegionReader;
import io.github.garmerio.anvil.Nbt;
import io.github.garmerio.anvil.PaletteSection;
import io.github.garmerio.anvil.RegionFileReader;
import io.github.garmerio.anvil.RegionFileResolver;
import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/// Anvil region-file verification codes.
///
/// All codes are PBIT tier with [BitSideEffect#SAFE].  They exercise the
/// [AnvilReader] NBT deserializer and [PaletteSection] palette decoding
/// against region files on disk.
///
/// **Live-diagnostics integration.**  [ANVIL_LIVE_PARITY] iterates
/// [RTPRuntime.serverAccessor()#getRTPWorlds()] and checks the first world
/// with a non-empty generated `.mca` or `.linear` region file.
public final class TestBitCodes {

    /**
     * Time budget in milliseconds handed to the ANVIL_LIVE_PARITY component when it is constructed
     * below.
     */
    private static final long COMPONENT_TIMEOUT_MILLIS = 5000L;
    /**
     * Fallback Y bounds used whenever the caller's minHeight is not below maxHeight; for example,
     * bounds of 0 and 0 become -64..320.
     */
    private static final int DEFAULT_MIN_HEIGHT = -64;
    private static final int DEFAULT_MAX_HEIGHT = 320;

    /**
     * Accepts lower-case ids with exactly one colon, such as minecraft:plains, while Plains or
     * minecraft:Plains fail. The path part may contain slashes, but the namespace part may not.
     */
    private static final Pattern NAMESPACE_ID_PATTERN =
            Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");

    // No instances.
    private TestBitCodes() {
    }

    // -------------------------------------------------------------------------
    // Anvil region-file verification
    // -------------------------------------------------------------------------

    /// No non-empty region file was found for live Anvil verification.
    public static final BitCode TEST_ANVIL_WORLD_UNAVAILABLE = RtpBitCodes.TEST.register(
            4011,
            "TEST_ANVIL_WORLD_UNAVAILABLE",
            System.Logger.Level.INFO,
            BitTier.PBIT,
            "anvil",
            "",
            "Generate or save at least one world region file before running live Anvil parity verification.");

    /// Chunk NBT `DataVersion` is outside the tested range or sections lack the expected keys.
    public static final BitCode TEST_ANVIL_DATA_VERSION_UNRECOGNIZED = RtpBitCodes.TEST.register(
            4012,
            "TEST_ANVIL_DATA_VERSION_UNRECOGNIZED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "anvil",
            "",
            "Verify compatibility with the server's chunk DataVersion and section NBT schema.");

    /// A decoded chunk section contains structurally invalid or empty data.
    public static final BitCode TEST_ANVIL_SECTION_DECODE_FAILED = RtpBitCodes.TEST.register(
            4013,
            "TEST_ANVIL_SECTION_DECODE_FAILED",
            System.Logger.Level.ERROR,
            BitTier.PBIT,
            "anvil",
            "",
            "Inspect region file integrity or update anvil-api for the new chunk section/heightmap layout.");

    /// A decoded palette contains a block or biome ID that is not `namespace:id`.
    public static final BitCode TEST_ANVIL_BIOME_PALETTE_MISMATCH = RtpBitCodes.TEST.register(
            4014,
            "TEST_ANVIL_BIOME_PALETTE_MISMATCH",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "anvil",
            "",
            "Verify that block and biome palette entries use valid namespace:id identifiers.");

    // -------------------------------------------------------------------------
    // Safe, time-bounded live diagnostics component.
    // -------------------------------------------------------------------------

    /// Checks live region bytes of the first world that has a generated region file.
    public static final BitComponent ANVIL_LIVE_PARITY = new BitComponent("anvil-live-parity",
            "anvil",
            BitTier.PBIT,
            BitSideEffect.SAFE,
            COMPONENT_TIMEOUT_MILLIS,
            TestBitCodes::checkLiveWorld);

    /**
     * Scans the server's worlds in list order and validates only the first one whose region
     * directory has a candidate file. A missing accessor, a failing or empty world list, or no
     * candidate anywhere each yield a single unavailable finding instead of an exception.
     */
    public static BitReport checkLiveWorld() {
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        if (accessor == null) {
            return worldUnavailableReport("anvil-live-parity", "No server accessor is installed.");
        }
        List<RTPWorld<?>> worlds;
        try {
            worlds = accessor.getRTPWorlds();
        } catch (RuntimeException e) {
            return worldUnavailableReport("anvil-live-parity", "World list is unavailable: " + e.getMessage());
        }
        if (worlds == null || worlds.isEmpty()) {
            return worldUnavailableReport("anvil-live-parity", "No loaded RTPWorld is available yet.");
        }
        // Null worlds and worlds without an Anvil folder are skipped rather than treated as
        // failures.
        for (RTPWorld<?> world : worlds) {
            if (world == null) {
                continue;
            }
            Path worldFolder = world.anvilWorldFolder();
            if (worldFolder == null) {
                continue;
            }
            String dim = world.anvilDimensionSubpath();
            // A null dimension subpath is passed as an empty string, the same substitution
            // checkWorld makes.
            Path regionDir = RegionFileResolver.regionDirectoryFor(worldFolder, dim == null ? "" : dim);
            if (!findCandidateRegionFiles(regionDir).isEmpty()) {
                // The directory is listed again inside checkWorld. Only this world is checked,
                // even if its files hold no complete chunk.
                return checkWorld(worldFolder, dim, world.getMinHeight(), world.getMaxHeight());
            }
        }
        return worldUnavailableReport("anvil-live-parity", "No world save directory contains a non-empty .mca or .linear region file yet.");
    }

    /**
     * Tries each candidate file in name order and returns the first report that is not just the
     * single unavailable finding. A decode error or a validation result from a later file
     * therefore wins over earlier empty or ungenerated files.
     */
    public static BitReport checkWorld(Path worldFolder, String dimensionSubpath, int minHeight, int maxHeight) {
        if (worldFolder == null) {
            return worldUnavailableReport("anvil-live-parity", "World folder path is null.");
        }
        Path regionDir = RegionFileResolver.regionDirectoryFor(worldFolder, dimensionSubpath == null ? "" : dimensionSubpath);
        List<Path> regionFiles = findCandidateRegionFiles(regionDir);
        if (regionFiles.isEmpty()) {
            return worldUnavailableReport(regionDir.toString(), "No non-empty .mca or .linear region file exists in " + regionDir);
        }
        for (Path regionFile : regionFiles) {
            BitReport report = checkRegionFile(regionFile, minHeight, maxHeight);
            // Matches on the code key and the finding count. A report with zero findings, or with
            // any other finding, stops the loop.
            boolean onlyUnavailable = report.findings().size() == 1
                    && report.findings().get(0).code().equals(TEST_ANVIL_WORLD_UNAVAILABLE.key());
            if (!onlyUnavailable) {
                return report;
            }
        }
        // When every file gave only the unavailable finding, the first file is checked again so
        // that its detail message is the one reported.
        return checkRegionFile(regionFiles.get(0), minHeight, maxHeight);
    }

    /// Verifies the first fully generated chunk found in one region file.
    public static BitReport checkRegionFile(Path regionFile, int minHeight, int maxHeight) {
        // A null path uses the component name as the source, because there is no file name to
        // report.
        if (regionFile == null || !Files.isRegularFile(regionFile)) {
            return worldUnavailableReport(regionFile == null ? "anvil-live-parity" : regionFile.toString(),
                    "Region file does not exist on disk.");
        }
        String fileName = regionFile.getFileName().toString();
        boolean isLinear = fileName.endsWith(".linear");
        // Linear files need the host Zstandard binding; without it they count as unavailable
        // rather than as decode failures.
        if (isLinear && !DynamicZstdBinding.isAvailable()) {
            return worldUnavailableReport(regionFile.toString(),
                    "Linear region file present but host Zstandard decompressor is unavailable.");
        }
        RegionFileReader reader = isLinear ? LinearRegionReader.INSTANCE : AnvilReader.INSTANCE;
        byte[] bytes;
        try {
            // The whole file is loaded once, and either reader indexes into this array by chunk
            // slot using the explicit length.
            bytes = Files.readAllBytes(regionFile);
        } catch (IOException e) {
            return BitReport.of(BitSeverityPolicy.effectiveFinding(BitFinding.of(TEST_ANVIL_SECTION_DECODE_FAILED,
                    regionFile.toString(),
                    "file",
                    "Failed to read region file bytes: " + e.getMessage(),
                    "readable .mca or .linear region file",
                    TEST_ANVIL_SECTION_DECODE_FAILED.remediation())).stream().toList());
        }
        // A zero-length file has no chunk table, so it is reported as unavailable rather than as
        // corrupt.
        if (bytes.length == 0) {
            return worldUnavailableReport(regionFile.toString(), "Region file is empty (0 bytes).");
        }

        // Walks the 32 by 32 chunk slots of a region with z outer and x inner, so slot (0,0) is
        // tried first, then (1,0).
        for (int rz = 0; rz < 32; rz++) {
            for (int rx = 0; rx < 32; rx++) {
                if (!reader.isChunkGenerated(bytes, bytes.length, rx, rz)) {
                    continue;
                }
                AnvilReader.ChunkEntry entry;
                try {
                    entry = reader.readChunk(bytes, bytes.length, rx, rz);
                } catch (IOException | RuntimeException e) {
                    return BitReport.of(BitSeverityPolicy.effectiveFinding(BitFinding.of(TEST_ANVIL_SECTION_DECODE_FAILED,
                            regionFile.toString(),
                            "chunk(" + rx + "," + rz + ")",
                            "Failed to decode chunk (" + rx + "," + rz + "): " + e.getClass().getSimpleName() + ": " + e.getMessage(),
                            "decodable chunk NBT payload",
                            TEST_ANVIL_SECTION_DECODE_FAILED.remediation())).stream().toList());
                }
                // Null entries and chunks the reader marks as incomplete are skipped, so only a
                // fully generated chunk is validated.
                if (entry == null || AnvilReader.isIncompleteChunk(entry.root)) {
                    continue;
                }
                // Only the first complete chunk is validated. The bounds are normalised here with
                // the same fallback that validateChunkEntry applies.
                return validateChunkEntry(regionFile.toString(),
                        rx,
                        rz,
                        entry,
                        minHeight < maxHeight ? minHeight : DEFAULT_MIN_HEIGHT,
                        minHeight < maxHeight ? maxHeight : DEFAULT_MAX_HEIGHT);
            }
        }
        return worldUnavailableReport(regionFile.toString(), "Region file contains no fully generated chunk columns yet.");
    }

    /// Validates one already-decoded chunk NBT entry.
    public static BitReport validateChunkEntry(String source,
                                               int rx,
                                               int rz,
                                               AnvilReader.ChunkEntry entry,
                                               int minHeight,
                                               int maxHeight) {
        List<BitFinding> findings = new ArrayList<>();
        String chunkPath = "chunk(" + rx + "," + rz + ")";
        // A missing root stops validation at once, since every later check reads from it.
        if (entry == null || entry.root == null) {
            findings.add(BitFinding.of(TEST_ANVIL_SECTION_DECODE_FAILED,
                    source,
                    chunkPath,
                    "Decoded chunk entry or root NBT compound is null.",
                    "non-null chunk root compound",
                    TEST_ANVIL_SECTION_DECODE_FAILED.remediation()));
            return BitReport.of(findings);
        }

        int dataVersion = AnvilReader.getDataVersion(entry.root);
        Nbt.NbtList rawSections = AnvilReader.getSections(entry.root);
        // A version or shape mismatch is recorded but does not stop validation; the section,
        // heightmap and palette checks still run on the same chunk.
        if (dataVersion < DataVersionSupport.MIN_SUPPORTED_DATA_VERSION || dataVersion > DataVersionSupport.MAX_SUPPORTED_DATA_VERSION || rawSections == null || rawSections.items.isEmpty()
                || !hasExpectedSectionKeys(rawSections)) {
            findings.add(BitFinding.of(TEST_ANVIL_DATA_VERSION_UNRECOGNIZED,
                    source,
                    chunkPath + ".DataVersion",
                    "Chunk DataVersion=" + dataVersion + " is outside tested range [3454..5100] or lacks expected section keys (Y, block_states).",
                    "DataVersion in [3454..5100] with standard sections",
                    TEST_ANVIL_DATA_VERSION_UNRECOGNIZED.remediation()));
        }

        AnvilChunkView view = AnvilReader.toView(entry.root);
        long[] heightmap = AnvilReader.getMotionBlockingNoLeaves(entry.root);
        // No decoded sections, or an absent or empty heightmap, already counts as a section
        // failure before any palette is inspected.
        boolean sectionDecodeFailed = view.sections().isEmpty() || heightmap == null || heightmap.length == 0;
        if (!sectionDecodeFailed) {
            for (PaletteSection section : view.sections()) {
                if (section.hasMalformedData() || section.palette().isEmpty()) {
                    sectionDecodeFailed = true;
                    break;
                }
            }
        }
        // Repeats the bounds fallback because callers may invoke this public method directly with
        // unordered bounds.
        int effectiveMinY = minHeight < maxHeight ? minHeight : DEFAULT_MIN_HEIGHT;
        int effectiveMaxY = minHeight < maxHeight ? maxHeight : DEFAULT_MAX_HEIGHT;
        // Integer.MIN_VALUE marks a missing heightmap. Otherwise the surface is read at column
        // (8,8), relative to effectiveMinY.
        int sampleSurfaceY = (heightmap == null || heightmap.length == 0)
                ? Integer.MIN_VALUE
                : AnvilReader.readHeightmapEntry(heightmap, 8, 8, effectiveMinY);
        int viewMinY = view.minHeight();
        // Top Y of the highest decoded section: section 19 gives 19*16+15 = 319. With no sections
        // it falls back to viewMinY.
        int viewMaxY = view.sections().stream().mapToInt(s -> (s.sectionY() * 16) + 15).max().orElse(viewMinY);
        // The decoded Y range may overrun the bounds by up to 64 blocks on either side, while the
        // sampled surface must stay inside them. With -64..320, the view must start at or above
        // -128 and end at or below 384.
        if (sectionDecodeFailed
                || sampleSurfaceY == Integer.MIN_VALUE
                || sampleSurfaceY < effectiveMinY
                || sampleSurfaceY > effectiveMaxY
                || viewMinY < effectiveMinY - 64 || viewMaxY > effectiveMaxY + 64) {
            findings.add(BitFinding.of(TEST_ANVIL_SECTION_DECODE_FAILED,
                    source,
                    chunkPath + ".sections",
                    "Failed to decode valid block sections or heightmap within Y bounds [" + effectiveMinY + ".." + effectiveMaxY
                            + "] (decodedSections=" + view.sections().size() + ", sampleSurfaceY=" + sampleSurfaceY + ").",
                    "non-empty PaletteSections and heightmap aligned to [" + effectiveMinY + ".." + effectiveMaxY + "]",
                    TEST_ANVIL_SECTION_DECODE_FAILED.remediation()));
        }

        // Starts false when there are no sections, so an empty chunk fails the palette check. The
        // first bad id stops both loops.
        boolean blockPaletteValid = !view.sections().isEmpty();
        for (PaletteSection section : view.sections()) {
            for (String blockId : section.palette()) {
                if (!isValidNamespacedId(blockId)) {
                    blockPaletteValid = false;
                    break;
                }
            }
            if (!blockPaletteValid) {
                break;
            }
        }
        Set<String> biomesPresent = view.getBiomesPresent();
        // Biomes pass only if there are biome sections and at least one biome is present. An empty
        // palette in any biome section also fails.
        boolean biomePaletteValid = !view.biomeSections().isEmpty() && !biomesPresent.isEmpty();
        for (BiomePaletteSection biomeSection : view.biomeSections()) {
            if (biomeSection.palette().isEmpty()) {
                biomePaletteValid = false;
                break;
            }
            for (String biomeId : biomeSection.palette()) {
                if (!isValidNamespacedId(biomeId)) {
                    biomePaletteValid = false;
                    break;
                }
            }
            if (!biomePaletteValid) {
                break;
            }
        }
        // Block and biome problems share one finding, whose message carries both flags and the
        // biome count.
        if (!blockPaletteValid || !biomePaletteValid) {
            findings.add(BitFinding.of(TEST_ANVIL_BIOME_PALETTE_MISMATCH,
                    source,
                    chunkPath + ".palettes",
                    "Decoded block or biome palette failed namespace:id validation (blockPaletteValid=" + blockPaletteValid
                            + ", biomePaletteValid=" + biomePaletteValid + ", biomes=" + biomesPresent.size() + ").",
                    "non-empty block and biome palettes with valid namespace:id entries",
                    TEST_ANVIL_BIOME_PALETTE_MISMATCH.remediation()));
        }
        // Each finding passes through BitSeverityPolicy, which may drop it, so the returned report
        // can be empty even when a check did not pass.
        List<BitFinding> effective = new ArrayList<>(findings.size());
        for (BitFinding finding : findings) {
            BitSeverityPolicy.effectiveFinding(finding).ifPresent(effective::add);
        }
        return BitReport.of(effective);
    }

    /// Shallow NBT shape check: every section is a compound with `Y`, and at least one has `block_states.palette`.
    private static boolean hasExpectedSectionKeys(Nbt.NbtList rawSections) {
        // Any non-compound item, or a compound without Y, fails immediately. A block_states
        // palette is required in at least one section only, and an empty list returns false.
        boolean sawBlockStatesSection = false;
        for (Object item : rawSections.items) {
            if (item instanceof Map<?, ?> map) {
                if (!map.containsKey("Y")) {
                    return false;
                }
                if (map.get("block_states") instanceof Map<?, ?> bs && bs.containsKey("palette")) {
                    sawBlockStatesSection = true;
                }
                continue;
            }
            return false;
        }
        return sawBlockStatesSection;
    }

    /**
     * Null ids are rejected before matching, so the pattern never sees null.
     */
    static boolean isValidNamespacedId(String id) {
        return id != null && NAMESPACE_ID_PATTERN.matcher(id).matches();
    }

    private static List<Path> findCandidateRegionFiles(Path regionDir) {
        // A missing path or a non-directory gives an empty list, which callers report as
        // unavailable.
        if (regionDir == null || !Files.isDirectory(regionDir)) {
            return List.of();
        }
        List<Path> candidates = new ArrayList<>();
        // The glob narrows the listing to r.*.* names, and the suffix test then keeps only .mca
        // and .linear, so names like r.0.0.mcc are ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(regionDir, "r.*.*")) {
            for (Path entry : stream) {
                String name = entry.getFileName().toString();
                if (!(name.endsWith(".mca") || name.endsWith(".linear"))) {
                    continue;
                }
                // Zero-length and non-regular entries are dropped here, so callers never start on
                // an empty region.
                if (!Files.isRegularFile(entry) || Files.size(entry) <= 0L) {
                    continue;
                }
                candidates.add(entry);
            }
        } catch (IOException | DirectoryIteratorException ignored) {
            return List.of();
        }
        // Sorting by file name makes the order repeatable. The order is lexicographic, so
        // r.-1.0.mca comes before r.0.0.mca and r.10.0.mca before r.2.0.mca.
        candidates.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return candidates;
    }

    /**
     * Builds the single unavailable finding with the fixed path world.region. The severity policy
     * may filter it out, leaving an empty report.
     */
    private static BitReport worldUnavailableReport(String source, String detail) {
        BitFinding finding = BitFinding.of(TEST_ANVIL_WORLD_UNAVAILABLE,
                source,
                "world.region",
                detail,
                "at least one generated .mca or .linear region file",
                TEST_ANVIL_WORLD_UNAVAILABLE.remediation());
        List<BitFinding> findings = new ArrayList<>(1);
        BitSeverityPolicy.effectiveFinding(finding).ifPresent(findings::add);
        return BitReport.of(findings);
    }

}
