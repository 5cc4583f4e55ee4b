package com.lanravo.util;

import com.lanravo.model.Match;

/**
 * Holds the random generator of the match being played. The generator is built from the match's
 * seeds and strategy once per match object, so repeated Lanravo.getRandom() calls during a match
 * continue one sequence, and a new match starts a new one.
 */
public class LanravoRandomUtils {

    private static LanravoRandomUtils sInstance;

    private final Match match;
    private final LanravoRandom random;

    private LanravoRandomUtils(Match match) {
        this.match = match;
        // A match's strategy and seeds decide the generator, and every device of the match has to
        // choose the same one.
        if (match.isStrategyMersenne()) {
            random = LanravoRandom.mersenne(match.getRandomNumberSeeds());
        } else {
            random = new LanravoRandom(match.getRandomNumberSeed());
        }
    }

    public static synchronized LanravoRandomUtils getInstance(Match match) {
        if (match == null) {
            throw new IllegalStateException("No match in progress");
        }
        // Compared by identity: another Match object, even for the same match, restarts the
        // sequence from its seeds.
        if (sInstance == null || sInstance.match != match) {
            sInstance = new LanravoRandomUtils(match);
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return random;
    }
}
