/*
 * Counters of the chunk futures a platform world starts: live chunk loads, chunk-set requests and
 * the chunk sets they produced. Each is counted where the world starts that step.
 */
package io.github.garmerio.rtp.common.tools;

import java.util.concurrent.atomic.LongAdder;

/** Chunk future diagnostics. */
public final class CfDiag {
    public static final LongAdder fabricLoadLiveChunk = new LongAdder();
    public static final LongAdder fabricGetChunkAtAsync = new LongAdder();
    public static final LongAdder chunkSetFabricGetChunk = new LongAdder();

    private CfDiag() {
    }
}
