/*
 * Checks the per-match random sequence for both strategies. The sequence must be the same for
 * separately parsed copies of a match, must continue across getInstance calls for one Match
 * object, and must restart for a newly parsed one. The test also compares both strategies against
 * reference generators.
 */
package com.lanravo.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The per-match random sequence (Lanravo.getRandom): every player of a match, each with the match
 * as the server sent it, draws the same numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoRandomUtilsTest {

    // The naming Lanravo.GSON applies to the server's JSON.
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * These four seeds are the decimal form of the array in the Mersenne test's comment: 291 =
     * 0x123, 564 = 0x234, 837 = 0x345, 1110 = 0x456.
     */
    private static final String MERSENNE_MATCH = "{\"id\":\"7\",\"random_number_strategy\":\"MERSENNE\","
            + "\"random_number_seeds\":[291,564,837,1110]}";
    /**
     * The default strategy takes a single seed field and no strategy name.
     */
    private static final String DEFAULT_MATCH = "{\"id\":\"8\",\"random_number_seed\":20160504}";

    private static Match match(String json) {
        // Field naming turns random_number_seeds into randomNumberSeeds, matching what the app
        // parses.
        return GSON.fromJson(json, Match.class);
    }

    /** What the game draws after Lanravo.getRandom(). */
    private static long[] draw(Match match) {
        // Eight slots hold four ints, a die roll in 0..5, a long, a double as its exact bits and a
        // boolean as 1 or 0, so one array comparison covers them all.
        long[] values = new long[8];
        for (int i = 0; i < 4; i++) {
            // getInstance is called again for every draw, so the draws only form one sequence if
            // the match keeps its generator.
            values[i] = LanravoRandomUtils.getInstance(match).getRandom().nextInt();
        }
        values[4] = LanravoRandomUtils.getInstance(match).getRandom().nextInt(6);
        values[5] = LanravoRandomUtils.getInstance(match).getRandom().nextLong();
        // Comparing the raw bits makes the doubles equal exactly, with no tolerance.
        values[6] = Double.doubleToLongBits(LanravoRandomUtils.getInstance(match).getRandom().nextDouble());
        values[7] = LanravoRandomUtils.getInstance(match).getRandom().nextBoolean() ? 1 : 0;
        return values;
    }

    @Test
    public void everyPlayerOfAMatchDrawsTheSameSequence() {
        for (String json : new String[]{MERSENNE_MATCH, DEFAULT_MATCH}) {
            // Two separately parsed copies stand for two players; each copy starts its own
            // sequence from the start.
            long[] playerOne = draw(match(json));
            long[] playerTwo = draw(match(json));
            assertArrayEquals(json, playerOne, playerTwo);
        }
    }

    @Test
    public void aMatchKeepsOneSequenceAndANewMatchStartsAgain() {
        Match match = match(DEFAULT_MATCH);
        int first = LanravoRandomUtils.getInstance(match).getRandom().nextInt();
        int second = LanravoRandomUtils.getInstance(match).getRandom().nextInt();
        // Distinct values show that the second call continued the first call's generator instead
        // of reseeding it.
        assertTrue(first != second);
        // A newly parsed match with the same id restarts and yields the first value again.
        assertEquals(first, LanravoRandomUtils.getInstance(match(DEFAULT_MATCH)).getRandom().nextInt());
    }

    @Test
    public void mersenneIsTheReferenceMt19937() {
        // mt19937ar's test output for init_by_array({0x123, 0x234, 0x345, 0x456}).
        long[] expected = {1067595299L, 955945823L, 477289528L, 4107218783L, 4228976476L};
        LanravoRandom random = LanravoRandomUtils.getInstance(match(MERSENNE_MATCH)).getRandom();
        for (long value : expected) {
            // The mask gives the unsigned value of the int, so 4107218783, above Integer.MAX_VALUE
            // and returned negative by nextInt, compares equal.
            assertEquals(value, random.nextInt() & 0xffffffffL);
        }
    }

    @Test
    public void defaultStrategyIsJavaRandomWithTheMatchSeed() {
        // The default strategy must match java.util.Random seeded with the match's seed, here over
        // five bounded draws.
        Random reference = new Random(20160504L);
        LanravoRandom random = LanravoRandomUtils.getInstance(match(DEFAULT_MATCH)).getRandom();
        for (int i = 0; i < 5; i++) {
            assertEquals(reference.nextInt(100), random.nextInt(100));
        }
    }
}
