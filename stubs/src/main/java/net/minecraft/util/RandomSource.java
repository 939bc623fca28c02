// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

/**
 * Only three methods, unlike Minecraft's RandomSource, which also offers nextFloat, nextBoolean,
 * fork and more.
 */
public interface RandomSource {
    long nextLong();
    int nextInt(int bound);
    double nextDouble();

    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public double nextDouble() { return random.nextDouble(); }
        };
    }
}
