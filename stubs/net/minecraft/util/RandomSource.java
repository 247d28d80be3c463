package net.minecraft.util;

import java.util.Random;

/** Stand-in for Minecraft's RandomSource: a seedable random number source. */
public class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource m_216327_() {
        return new RandomSource(new Random());
    }

    public static RandomSource m_216335_(long seed) {
        return new RandomSource(new Random(seed));
    }

    public void m_188584_(long seed) {
        random.setSeed(seed);
    }

    /** Host: a number in [0, bound), for models that pick a variant. */
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
