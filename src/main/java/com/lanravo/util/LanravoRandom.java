package com.lanravo.util;

import java.util.Random;

/**
 * The random numbers of a match (Lanravo.getRandom()). Every player of a match gets a generator
 * seeded from the same match seeds, so the game draws the same sequence on every device.
 *
 * The next-number methods are java.util.Random's (nextInt(), nextInt(bound), nextLong(),
 * nextBoolean(), nextFloat(), nextDouble(), nextGaussian(), nextBytes(byte[])); the strategy
 * decides where their bits come from:
 * - the default strategy is java.util.Random's own 48-bit linear congruential generator seeded
 *   with the match's single seed;
 * - "MERSENNE" is the 32-bit Mersenne Twister (MT19937) seeded by init_by_array with the match's
 *   seeds, so nextInt() returns the reference genrand_int32 sequence.
 */
public class LanravoRandom extends Random {

    LanravoRandom(long seed) {
        super(seed);
    }

    static LanravoRandom mersenne(int[] seeds) {
        return new MersenneTwister(seeds);
    }

    /**
     * MT19937 (Matsumoto and Nishimura); next(bits) takes the high bits of genrand_int32.
     */
    static final class MersenneTwister extends LanravoRandom {
        private static final int N = 624;
        private static final int M = 397;
        private static final int MATRIX_A = 0x9908b0df;
        private static final int UPPER_MASK = 0x80000000;
        private static final int LOWER_MASK = 0x7fffffff;
        private static final int[] MAG01 = {0, MATRIX_A};

        // Not initialised here: Random's constructor calls setSeed before this class's field
        // initialisers would run.
        private int[] mt;
        /**
         * Index of the next word to temper. At N or above, genrandInt32 first regenerates the
         * whole array.
         */
        private int mti;

        MersenneTwister(int[] key) {
            // The 0 seed only satisfies Random's constructor, which calls the setSeed below.
            // initByArray then replaces that state with the key's.
            super(0L);
            initByArray(key);
        }

        @Override
        public synchronized void setSeed(long seed) {
            // Also clears the Gaussian Random keeps for its next call.
            super.setSeed(seed);
            // The long is split into a two-word key, low half first. Seed 1 gives the key {1, 0}.
            initByArray(new int[]{(int) seed, (int) (seed >>> 32)});
        }

        private void initGenrand(int s) {
            // Random's constructor reaches here through setSeed before any field initialiser runs,
            // so the array is created on first use.
            if (mt == null) {
                mt = new int[N];
            }
            mt[0] = s;
            for (mti = 1; mti < N; mti++) {
                // int arithmetic wraps modulo 2^32 like the reference's unsigned 32-bit math, and
                // >>> keeps the shift unsigned.
                mt[mti] = 1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti;
            }
        }

        private void initByArray(int[] key) {
            if (key.length == 0) {
                // The reference generator's default seed.
                initGenrand(5489);
                return;
            }
            initGenrand(19650218);
            int i = 1;
            int j = 0;
            // Runs max(624, key length) times, so every key word is mixed in at least once.
            for (int k = Math.max(N, key.length); k > 0; k--) {
                mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
                i++;
                j++;
                if (i >= N) {
                    mt[0] = mt[N - 1];
                    i = 1;
                }
                if (j >= key.length) {
                    j = 0;
                }
            }
            for (int k = N - 1; k > 0; k--) {
                mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
                i++;
                if (i >= N) {
                    mt[0] = mt[N - 1];
                    i = 1;
                }
            }
            // Reference step: it makes the initial state non-zero whatever the key.
            mt[0] = UPPER_MASK;
        }

        private int genrandInt32() {
            int y;
            // All 624 words are regenerated once every 624 outputs.
            if (mti >= N) {
                int kk;
                for (kk = 0; kk < N - M; kk++) {
                    y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
                    mt[kk] = mt[kk + M] ^ (y >>> 1) ^ MAG01[y & 1];
                }
                for (; kk < N - 1; kk++) {
                    y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
                    // kk + (M - N) wraps to the front of the array for the words past N - M.
                    mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ MAG01[y & 1];
                }
                y = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
                mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ MAG01[y & 1];
                mti = 0;
            }
            y = mt[mti++];
            y ^= (y >>> 11);
            y ^= (y << 7) & 0x9d2c5680;
            y ^= (y << 15) & 0xefc60000;
            y ^= (y >>> 18);
            return y;
        }

        @Override
        protected synchronized int next(int bits) {
            // The unsigned shift keeps the top bits. next(32) is the whole genrand_int32 value, so
            // nextInt() matches the reference sequence.
            return genrandInt32() >>> (32 - bits);
        }
    }
}
