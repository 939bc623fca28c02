/*
 * Measures how steep the terrain is around a candidate column inside a 5 x 5 chunk square centred
 * on its chunk. A SquareReader hides where columns come from: chunkSquare wraps loaded chunks that
 * residentSquare gathers asynchronously, probeSquare fetches column probes lazily, and within
 * narrows either one to fewer chunks. evaluate and rule take a vote over eight spokes, reading one
 * and two chunks out. evaluate first tries planeGrade's least-squares fit and stops early once the
 * vote is settled. Every height read goes through floorNear, and readable must be true for a
 * column before isFloor is called on it.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

import io.github.garmerio.anvil.ChunkColumnProbe;
import io.github.garmerio.anvil.ChunkSquare;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Terrain shape checks over the square of chunks that surrounds a candidate: readers for the
 * square, the directional steepness rule, and a least-squares plane fit. Pure functions over a
 * {@link SquareReader}.
 */
public final class TerrainShapeCheck {
    private TerrainShapeCheck() {}

    /** The square is a {@value} x {@value} grid of chunks with the candidate's chunk at its centre. */
    public static final int SQUARE_CHUNKS = 5;
    /** The square spans this many blocks a side. */
    public static final int SQUARE_SIDE = SQUARE_CHUNKS * 16;
    /** Square-local block offset of the centre chunk. */
    public static final int CENTRE_ORIGIN = ((SQUARE_CHUNKS - 1) / 2) * 16;
    /** End of the centre chunk in square-local blocks; also how far above and below a height the
     *  floor search reaches. */
    public static final int LAYER_WINDOW = CENTRE_ORIGIN + 16;

    /** How far around the candidate the plane is fitted, in blocks. */
    public static final int PLANE_RADIUS = 8;
    /** The plane fit samples the column floor this many blocks apart. */
    public static final int PLANE_STEP = 2;
    /** Directions around the candidate: the eight compass spokes. */
    public static final int DIRECTIONS = 8;
    public static final int SQUARE_RADIUS = 1;
    /** Cap, in milliseconds, on waiting for one neighbouring chunk to resolve. */
    public static final long RESIDENT_WAIT_MS = 5_000;
    /** The eight spoke directions as (x, z) unit steps. */
    private static final int[][] DIRS = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1},
            {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
    };

    /** Row-major chunk-grid index of the square cell {@code dx,dz} chunks from the centre. */
    public static int gridIndex(int dx, int dz) {
        // Offsets run from -2 to 2 and are shifted to 0..4, so the centre (0,0) is slot 2*5+2 = 12
        // and (-2,-2) is slot 0.
        return (dz + SQUARE_CHUNKS / 2) * SQUARE_CHUNKS + (dx + SQUARE_CHUNKS / 2);
    }

    /** Read access to the square in square-local block coordinates. */
    public interface SquareReader {
        boolean readable(int sx, int sz);

        /** Whether {@code readable(sx, sz)} may be true at all; defaults to {@code readable}. */
        default boolean mayRead(int sx, int sz) {
            return readable(sx, sz);
        }

        /** Is there a floor at {@code feetY} at these square-local coordinates? */
        boolean isFloor(int sx, int feetY, int sz);
    }

    /** An adapter over a grid of loaded chunks; {@code null} entries are unreadable. */
    public static SquareReader chunkSquare(RTPChunk<?>[] grid) {
        return new SquareReader() {
            @Override public boolean readable(int sx, int sz) {
                // sx >> 4 and sz >> 4 pick the chunk column and row, giving the same slot as
                // gridIndex after the shift. The bounds test keeps negative or out-of-square
                // coordinates from indexing the array.
                return sx >= 0 && sz >= 0 && sx < SQUARE_SIDE && sz < SQUARE_SIDE
                        && grid[(sz >> 4) * SQUARE_CHUNKS + (sx >> 4)] != null;
            }
            @Override public boolean isFloor(int sx, int feetY, int sz) {
                // There is no bounds or null check here, so callers need readable to have returned
                // true for the column. A floor means a solid block under feetY with air at feetY.
                RTPChunk<?> c = grid[(sz >> 4) * SQUARE_CHUNKS + (sx >> 4)];
                return !c.isAir(sx & 15, feetY - 1, sz & 15) && c.isAir(sx & 15, feetY, sz & 15);
            }
        };
    }

    /** Narrows {@code r} to the chunks within {@code radius} chunks of the centre chunk; columns
     *  beyond are neither readable nor reachable. A radius of two or more covers the whole square
     *  and returns {@code r} unchanged. */
    public static SquareReader within(SquareReader r, int radius) {
        // SQUARE_CHUNKS / 2 is 2, which already reaches every edge chunk.
        if (radius >= SQUARE_CHUNKS / 2) return r;
        // With radius 1 the window is blocks 16 to 63, the centre 3 x 3 chunks. Radius 0 leaves
        // only the centre chunk, blocks 32 to 47. isFloor below passes through unchecked, so
        // readable must reject out-of-window columns first.
        int lo = CENTRE_ORIGIN - 16 * radius;
        int hi = LAYER_WINDOW + 16 * radius;
        return new SquareReader() {
            @Override public boolean readable(int sx, int sz) {
                return sx >= lo && sz >= lo && sx < hi && sz < hi && r.readable(sx, sz);
            }
            @Override public boolean mayRead(int sx, int sz) {
                return sx >= lo && sz >= lo && sx < hi && sz < hi && r.mayRead(sx, sz);
            }
            @Override public boolean isFloor(int sx, int feetY, int sz) {
                return r.isFloor(sx, feetY, sz);
            }
        };
    }

    /** An adapter over column probes: the centre chunk is {@code centre}, neighbours within
     *  {@code radius} chunks are fetched lazily from {@code square}. Only neighbours inside the
     *  centre's 32 x 32 chunk region can be read. */
    public static SquareReader probeSquare(ChunkColumnProbe centre, ChunkSquare square, int radius) {
        ChunkColumnProbe[] grid = new ChunkColumnProbe[SQUARE_CHUNKS * SQUARE_CHUNKS];
        // fetched records which slots have been asked for, so a neighbour that resolved to null is
        // not requested again.
        boolean[] fetched = new boolean[grid.length];
        grid[gridIndex(0, 0)] = centre;
        fetched[gridIndex(0, 0)] = true;
        // floorMod gives the centre chunk's position inside its 32 x 32 region even for negative
        // chunk coordinates; chunk -1 maps to 31.
        int lcx = Math.floorMod(centre.chunkX(), 32);
        int lcz = Math.floorMod(centre.chunkZ(), 32);
        return new SquareReader() {
            @Override public boolean mayRead(int sx, int sz) {
                if (sx < 0 || sz < 0 || sx >= SQUARE_SIDE || sz >= SQUARE_SIDE) return false;
                int dx = (sx >> 4) - SQUARE_CHUNKS / 2;
                int dz = (sz >> 4) - SQUARE_CHUNKS / 2;
                if (Math.abs(dx) > radius || Math.abs(dz) > radius) return false;
                // A neighbour past 31 or before 0 lies in another region, so a centre at local 31
                // can never read dx = +1.
                int nx = lcx + dx, nz = lcz + dz;
                return nx >= 0 && nz >= 0 && nx < 32 && nz < 32;
            }
            @Override public boolean readable(int sx, int sz) {
                if (!mayRead(sx, sz)) return false;
                int slot = (sz >> 4) * SQUARE_CHUNKS + (sx >> 4);
                // The first readable call for a slot fetches it from square, using offsets
                // relative to the centre; later calls reuse the stored probe or null. A null
                // square leaves only the centre readable.
                if (!fetched[slot]) {
                    fetched[slot] = true;
                    grid[slot] = square == null ? null
                            : square.chunk((sx >> 4) - SQUARE_CHUNKS / 2, (sz >> 4) - SQUARE_CHUNKS / 2);
                }
                return grid[slot] != null;
            }
            @Override public boolean isFloor(int sx, int feetY, int sz) {
                ChunkColumnProbe p = grid[(sz >> 4) * SQUARE_CHUNKS + (sx >> 4)];
                // This is the same floor test as chunkSquare, with isAirAt taking (x, z, y). The
                // slot is filled only after readable has run for it.
                return !p.isAirAt(sx & 15, sz & 15, feetY - 1) && p.isAirAt(sx & 15, sz & 15, feetY);
            }
        };
    }

    /** Resolves the square around world chunk ({@code ccx},{@code ccz}): chunks from {@code local}
     *  (a {@code sideLen} x {@code sideLen} grid) first, then already-loaded neighbours within
     *  {@code radius} chunks; anything still unresolved stays {@code null}. */
    public static CompletableFuture<RTPChunk<?>[]> residentSquare(
            RTPWorld<?> world, int ccx, int ccz, RTPChunk<?>[] local, int sideLen) {
        // Radius 2 covers the whole square, so every non-local slot except the centre may be
        // looked up.
        return residentSquare(world, ccx, ccz, local, sideLen, 2);
    }

    public static CompletableFuture<RTPChunk<?>[]> residentSquare(
            RTPWorld<?> world, int ccx, int ccz, RTPChunk<?>[] local, int sideLen, int radius) {
        RTPChunk<?>[] grid = new RTPChunk[SQUARE_CHUNKS * SQUARE_CHUNKS];
        // r is the half-width of local; for sideLen 3 it is 1, so only offsets -1..1 are copied
        // from it.
        int r = (sideLen - 1) / 2;
        List<CompletableFuture<Void>> pending = new ArrayList<>();
        for (int dz = -(SQUARE_CHUNKS / 2); dz <= SQUARE_CHUNKS / 2; dz++) for (int dx = -(SQUARE_CHUNKS / 2); dx <= SQUARE_CHUNKS / 2; dx++) {
            int slot = gridIndex(dx, dz);
            if (Math.abs(dx) <= r && Math.abs(dz) <= r && local != null) {
                // local is indexed x-major, (dx + r) * sideLen + (dz + r), whereas grid is z-major
                // through gridIndex.
                grid[slot] = local[(dx + r) * sideLen + (dz + r)];
            }
            // The centre chunk is only ever taken from local, never looked up in the world. Slots
            // already filled or beyond radius are left as they are.
            if (grid[slot] != null || (dx == 0 && dz == 0) || Math.abs(dx) > radius || Math.abs(dz) > radius) continue;
            int cx = ccx + dx, cz = ccz + dz;
            CompletableFuture<Long> key = null;
            try {
                // Only chunks the world reports as loaded are requested. An exception from either
                // call leaves the slot null.
                if (world.isChunkLoaded(cx, cz)) key = world.getChunkIfReadable(cx, cz);
            } catch (RuntimeException ignored) {
                /* unreadable chunk: leave grid[slot] null */
            }
            if (key != null) {
                // A key that has not arrived within RESIDENT_WAIT_MS completes as null, which the
                // handler treats like a failure.
                pending.add(key.thenApply(k -> (Long) k)
                        .completeOnTimeout(null, RESIDENT_WAIT_MS, TimeUnit.MILLISECONDS)
                        .handle((k, ex) -> {
                            if (ex != null || k == null) return null;
                            try {
                                // Each handler writes only its own captured slot, so completions
                                // on different slots do not overwrite one another.
                                grid[slot] = world.getCachedChunk(k);
                            } catch (RuntimeException ignored) {
                                grid[slot] = null;
                            }
                            return null;
                        }));
            }
        }
        // The grid is handed out only after every pending lookup has finished, timed out or
        // failed. handle discards any exception, so the future always completes with the grid.
        if (pending.isEmpty()) return CompletableFuture.completedFuture(grid);
        return CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]))
                .handle((v, ex) -> grid);
    }

    /** One candidate measured by the square: steep directions, measured directions, and the
     *  fitted plane's grade. */
    public record Verdict(int steep, int measured, double grade, boolean planeKnown) {
        /** Steep in at least half of the measured directions. */
        public boolean ruleRejects() { return measured > 0 && steep * 2 >= measured; }
        /** Rejected by the rule, or by a known plane at least as steep as {@code tanMax}. */
        public boolean reject(double tanMax) { return ruleRejects() || (planeKnown && grade >= tanMax); }
        /** Every direction was measured. */
        public boolean full() { return measured == DIRECTIONS; }
    }

    /** Converts a slope cap in degrees to the rise-per-run the rule compares against. */
    public static double tanOf(double degrees) { return Math.tan(Math.toRadians(degrees)); }

    /** Measures one candidate around {@code y}: a plane steeper than the cap rejects at once;
     *  otherwise each direction is read one chunk out and, if still undecided, two chunks out,
     *  stopping as soon as the majority vote can no longer change. */
    public static Verdict evaluate(SquareReader r, int lx, int lz, int y, double tanMax, int minY, int maxY) {
        // lx and lz are added to CENTRE_ORIGIN, so values 0..15 land inside the centre chunk.
        int x0 = CENTRE_ORIGIN + lx, z0 = CENTRE_ORIGIN + lz;
        // A direction counts as measured if either of its two landings may be read.
        // The far flag marks directions whose far landing is still to be looked at.
        boolean[] near = new boolean[DIRECTIONS];
        boolean[] far = new boolean[DIRECTIONS];
        boolean[] nearRead = new boolean[DIRECTIONS];
        int measured = 0;
        for (int i = 0; i < DIRECTIONS; i++) {
            // Landings are 16 and 32 blocks out along the spoke. On a diagonal both x and z move,
            // so spoke (1,1)'s near landing is 16 blocks along each axis.
            near[i] = r.mayRead(x0 + DIRS[i][0] * 16, z0 + DIRS[i][1] * 16);
            far[i] = r.mayRead(x0 + DIRS[i][0] * 32, z0 + DIRS[i][1] * 32);
            if (near[i] || far[i]) measured++;
        }
        double g = planeGrade(r, lx, lz, y, minY, maxY);
        boolean planeKnown = !Double.isNaN(g);
        // A plane at or past the cap rejects without reading any spoke, and the verdict reports
        // zero steep directions.
        if (planeKnown && g >= tanMax) return new Verdict(0, measured, g, true);
        // undecided counts measured spokes whose vote is still open. It and measured only shrink,
        // which the two early exits below rely on.
        int steep = 0, undecided = measured;
        // The first pass reads only near landings and the second only far ones, so every spoke's
        // near landing is tried before any far landing.
        for (int k = 1; k <= 2; k++) for (int i = 0; i < DIRECTIONS; i++) {
            if (!(k == 1 ? near[i] : far[i])) continue;
            int sx = x0 + DIRS[i][0] * 16 * k, sz = z0 + DIRS[i][1] * 16 * k;
            if (!r.readable(sx, sz)) {
                // An unreadable landing with nothing further to look at drops the direction
                // from the count unless its near landing was read.
                if (k == 2) far[i] = false;
                // At k = 1, an unreadable near landing with a far landing pending stays undecided.
                // Otherwise the spoke is closed and dropped from measured, unless its near landing
                // had read flat.
                if (k == 2 || !far[i]) {
                    undecided--;
                    if (!nearRead[i]) measured--;
                }
            } else if (isSteep(r, x0, z0, i, k, y, tanMax, minY, maxY)) { steep++; undecided--; far[i] = false; }
            else {
                // A flat near landing with a far landing still pending keeps the spoke open, so a
                // steep far landing can still make it steep.
                if (k == 1) nearRead[i] = true;
                if (k == 2 || !far[i]) { undecided--; far[i] = false; }
            }
            // With measured 8, the fourth steep spoke ends the scan. If measured has fallen to 0
            // this returns at once, and ruleRejects stays false.
            if (steep * 2 >= measured) return new Verdict(steep, measured, g, planeKnown);
            // Even if every undecided direction turned steep the rule could not reject.
            if ((steep + undecided) * 2 < measured) return new Verdict(steep, measured, g, planeKnown);
        }
        // Reached when no landing was processed, as when no spoke had a landing that mayRead
        // allowed.
        return new Verdict(steep, measured, g, planeKnown);
    }

    /** Is direction {@code i}, {@code k} chunks out, steep relative to {@code y}? */
    private static boolean isSteep(
            SquareReader r, int x0, int z0, int i, int k, int y, double tanMax, int minY, int maxY) {
        int sx = x0 + DIRS[i][0] * 16 * k, sz = z0 + DIRS[i][1] * 16 * k;
        int f = floorNear(r, sx, sz, y, minY, maxY);
        // The run to a landing is 16 blocks on an axis and 16 times the square root of 2, about
        // 22.6, on a diagonal, multiplied by k.
        double step = 16.0 * Math.hypot(DIRS[i][0], DIRS[i][1]);
        // With tanMax 1, an axis landing one chunk out is steep at a 16-block difference, and a
        // diagonal landing two chunks out at about 45.3. A column with no floor within the search
        // also counts as steep.
        return f == Integer.MIN_VALUE || Math.abs(f - y) >= tanMax * step * k;
    }

    /** Measures one candidate around surface {@code y} along each of the {@value #DIRECTIONS}
     *  spokes, reading one and two chunks out; the first steep landing decides the spoke. A spoke
     *  counts as measured if any of its landings was readable. No plane is fitted. */
    public static Verdict rule(SquareReader r, int lx, int lz, int y, double tanMax, int minY, int maxY) {
        int x0 = CENTRE_ORIGIN + lx, z0 = CENTRE_ORIGIN + lz;
        int steep = 0, measured = 0;
        for (int[] d : DIRS) {
            double step = 16.0 * Math.hypot(d[0], d[1]);
            boolean seen = false, steepDirection = false;
            // Unlike evaluate, no plane is fitted and every spoke is read to the end, with no
            // early exit on the vote.
            for (int k = 1; k <= 2; k++) {
                int sx = x0 + d[0] * 16 * k, sz = z0 + d[1] * 16 * k;
                if (!r.readable(sx, sz)) continue;
                seen = true;
                int f = floorNear(r, sx, sz, y, minY, maxY);
                // A flat near landing falls through to the far landing. The first steep one ends
                // the spoke, so each spoke adds at most one to steep.
                if (f == Integer.MIN_VALUE || Math.abs(f - y) >= tanMax * step * k) { steep++; steepDirection = true; }
                if (steepDirection) break;
            }
            if (seen) measured++;
        }
        // planeKnown is false, so reject on this verdict gives the same answer as ruleRejects.
        return new Verdict(steep, measured, Double.NaN, false);
    }

    /** The grade (rise per block of run) of the least-squares plane through the floors sampled
     *  every {@value #PLANE_STEP} blocks within {@value #PLANE_RADIUS} blocks of the candidate.
     *  {@link Double#NaN} when fewer samples were readable than not; {@link Double#POSITIVE_INFINITY}
     *  when more than a quarter of the readable samples had no floor, or the floors are degenerate. */
    public static double planeGrade(SquareReader r, int lx, int lz, int y, int minY, int maxY) {
        int x0 = CENTRE_ORIGIN + lx, z0 = CENTRE_ORIGIN + lz;
        int pts = 0, missing = 0, outside = 0;
        double sx = 0, sz = 0, sy = 0, sxx = 0, szz = 0, sxz = 0, sxy = 0, szy = 0;
        // The 9 x 9 grid of offsets -8..8 in steps of 2 gives 81 samples, all within the centre
        // chunk and its eight neighbours.
        for (int dz = -PLANE_RADIUS; dz <= PLANE_RADIUS; dz += PLANE_STEP) for (int dx = -PLANE_RADIUS; dx <= PLANE_RADIUS; dx += PLANE_STEP) {
            if (!r.readable(x0 + dx, z0 + dz)) { outside++; continue; }
            pts++;
            int f = floorNear(r, x0 + dx, z0 + dz, y, minY, maxY);
            if (f == Integer.MIN_VALUE) { missing++; continue; }
            // Heights are taken relative to y, which leaves the fitted slopes unchanged and keeps
            // the sums small.
            double v = (double) f - y;
            sx += dx; sz += dz; sy += v;
            sxx += dx * dx; szz += dz * dz; sxz += (double) dx * dz;
            sxy += dx * v; szy += dz * v;
        }
        // pts plus outside is always 81, so 40 or fewer readable samples gives NaN, an unknown
        // plane, instead of a grade.
        if (pts < outside) return Double.NaN;
        // With 81 readable samples, 21 or more without a floor gives infinity. All readable
        // samples missing also lands here, so n below is at least 1.
        if (missing * 4 > pts) return Double.POSITIVE_INFINITY;
        double n = pts - missing;
        // These centred sums are the covariances of the offsets and heights about their means.
        // They form the 2 x 2 normal equations of the plane v = a + b*dx + c*dz.
        double cxx = sxx - sx * sx / n, czz = szz - sz * sz / n, cxz = sxz - sx * sz / n;
        double cxy = sxy - sx * sy / n, czy = szy - sz * sy / n;
        double det = cxx * czz - cxz * cxz;
        if (Math.abs(det) < 1e-9) return Double.POSITIVE_INFINITY; // samples too collinear to fit a plane
        // Cramer's rule gives b, the rise per block along x, and c, the rise per block along z.
        double b = (cxy * czz - czy * cxz) / det;
        double c = (czy * cxx - cxy * cxz) / det;
        // The grade is the gradient's length. A plane rising 1 block per 2 along x and flat along
        // z gives 0.5, below tanOf(30) of about 0.577.
        return Math.hypot(b, c);
    }

    /** The floor nearest {@code y} in one column, searching up to {@value #LAYER_WINDOW} blocks
     *  up and down within [{@code minY}, {@code maxY}], or {@link Integer#MIN_VALUE} if none. */
    static int floorNear(SquareReader r, int sx, int sz, int y, int minY, int maxY) {
        // d = 0 tests y itself, and each later d tries up before down, so with floors at y + 3 and
        // y - 3 it returns y + 3.
        for (int d = 0; d <= LAYER_WINDOW; d++) {
            int up = y + d;
            if (up >= minY && up <= maxY && r.isFloor(sx, up, sz)) return up;
            int down = y - d;
            // d > 0 keeps y from being tested twice. Heights outside [minY, maxY] are skipped, but
            // the search keeps going in the other direction.
            if (d > 0 && down >= minY && down <= maxY && r.isFloor(sx, down, sz)) return down;
        }
        return Integer.MIN_VALUE;
    }
}
