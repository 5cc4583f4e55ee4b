/*
 * Exercises the local match store under Robolectric. Server-style JSON is parsed into matches with
 * their players and stored as the helper store() does: matches are reversed and upserted, then
 * each player is linked to its match and upserted. The rows are then read back with the category
 * and unseen queries, deleted and cleared. Each test takes the helper singleton in setUp, and
 * tearDown closes it and nulls the static sInstance through reflection, so the next test builds a
 * helper for its own application. A second store of the same ids must update rows rather than add
 * them, and clearing an unopened store must leave no database file.
 */
package com.lanravo.db;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.model.Match;
import com.lanravo.model.Player;

import io.database.CursorIterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The local match store: matches from the server stored with their players, read back the way the
 * stream screens and MatchManager read them, deleted and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoDBHelperTest {

    // The naming Lanravo.GSON applies to the server's JSON.
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Three matches: 101 is completed with ann and bob, 102 is canceled with ann alone, and 103 is
     * pending with ann and cat, so user u1 plays in all three. Keys use underscores, which the
     * GSON naming policy maps to camelCase fields such as cashPrize.
     */
    private static final String MATCHES = "["
            + "{\"id\":\"101\",\"tournament_id\":\"t1\",\"category\":\"COMPLETED\",\"players\":["
            + "  {\"id\":\"p1\",\"user_id\":\"u1\",\"name\":\"ann\",\"score\":120,\"cash_prize\":2.5,\"position\":1},"
            + "  {\"id\":\"p2\",\"user_id\":\"u2\",\"name\":\"bob\",\"score\":80,\"position\":2}]},"
            + "{\"id\":\"102\",\"tournament_id\":\"t1\",\"category\":\"CANCELED\",\"players\":["
            + "  {\"id\":\"p3\",\"user_id\":\"u1\",\"name\":\"ann\",\"position\":1}]},"
            + "{\"id\":\"103\",\"tournament_id\":\"t2\",\"category\":\"PENDING\",\"players\":["
            + "  {\"id\":\"p4\",\"user_id\":\"u1\",\"name\":\"ann\",\"state\":\"STARTED\",\"position\":1},"
            + "  {\"id\":\"p5\",\"user_id\":\"u3\",\"name\":\"cat\",\"state\":\"PENDING\",\"position\":2}]}"
            + "]";

    private Context context;
    /**
     * Fetched in setUp for each test; tearDown closes it and drops the singleton so it is never
     * shared across tests.
     */
    private LanravoDBHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Because tearDown nulled sInstance, this builds a helper bound to the current test's
        // application.
        db = LanravoDBHelper.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        // The helper is a process singleton; each test has its own application and files.
        Field instance = LanravoDBHelper.class.getDeclaredField("sInstance");
        // sInstance is private, so access must be lifted first; passing null as the target works
        // because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * What ApiCommon.updateUserMatches does with the server's matches.
     */
    private void store(Match[] matches) {
        // Arrays.asList is a view over the array, so reversing it reorders matches itself: 101,
        // 102, 103 become 103, 102, 101, and the player loop below walks that reversed order too.
        List<Match> matchList = Arrays.asList(matches);
        Collections.reverse(matchList);
        db.bulkUpsert(matchList.toArray());
        List<Player> players = new ArrayList<Player>();
        for (Match match : matches) {
            for (Player player : match.getPlayers()) {
                // Links each player to its match before the players are written; later queries
                // select players by matchRemoteId and expect getMatchId to give the match id.
                player.setMatch(match);
            }
            players.addAll(match.getPlayers());
        }
        // Players are written only after every match, in one bulk call; for MATCHES that is five
        // players.
        db.bulkUpsert(players.toArray(new Player[0]));
    }

    private List<Player> playersOf(String matchId) {
        // Row order is not relied on; callers sort what this returns.
        return db.query(Player.class).where("matchRemoteId = ?", matchId).toList();
    }

    private List<String> ids(List<Match> matches) {
        List<String> ids = new ArrayList<String>();
        for (Match match : matches) {
            ids.add(match.getId());
        }
        // Sorting makes the assertions independent of the order in which the store returns rows.
        Collections.sort(ids);
        return ids;
    }

    /** MatchManager.getNewMatches' query. */
    private List<Match> newMatches(String category) {
        List<Match> result = new ArrayList<Match>();
        // The NULL case is needed because in SQL NULL <> 'true' is not true, so without it matches
        // never marked would be dropped.
        CursorIterator iterator = db.query(Match.class)
                .where("category = ?", category)
                .whereAnd("seen <> 'true' OR seen is NULL")
                .cursorIterator();
        while (iterator.hasNext()) {
            result.add((Match) iterator.next());
        }
        // Closes the cursor once the loop is done, since the rows are collected by hand here
        // rather than through toList.
        iterator.close();
        return result;
    }

    @Test
    public void storesQueriesDeletesAndClearsMatches() {
        store(GSON.fromJson(MATCHES, Match[].class));

        // The stream's "complete" section: completed and canceled matches.
        List<Match> completed = db.query(Match.class)
                .where("category = ?", "COMPLETED").whereOr("category = ?", "CANCELED").toList();
        // 103 is pending, so it is excluded from the completed-or-canceled section.
        assertEquals(Arrays.asList("101", "102"), ids(completed));
        assertEquals(2, db.query(Match.class)
                .where("category = ?", "COMPLETED").whereOr("category = ?", "CANCELED").count());

        List<Player> players = playersOf("101");
        assertEquals(2, players.size());
        // Relies on Player's natural ordering; ann, at position 1, is expected first.
        Collections.sort(players);
        assertEquals("ann", players.get(0).getName());
        // The delta of 0 demands the exact parsed value, 120 from the JSON.
        assertEquals(120.0, players.get(0).getScore(), 0);
        assertEquals(2.5, players.get(0).getCashPrize(), 0);
        assertEquals("101", players.get(0).getMatchId());

        // MatchManager: unseen completed matches, then the players of those matches.
        assertEquals(Arrays.asList("101"), ids(newMatches("COMPLETED")));
        // Unquoted ids in the IN list match matchRemoteId; 101 has two players and 102 has one, so
        // 2 + 1 = 3.
        List<Player> results = db.query(Player.class).where("matchRemoteId IN (101,102)").toList();
        assertEquals(3, results.size());

        // Deleting the match must also remove its players, p4 and p5, as the next assertions
        // check.
        db.deleteMatch("103");
        assertEquals(0, db.query(Match.class).where("id = ?", "103").count());
        assertEquals(0, playersOf("103").size());
        // Only 101 and 102 remain.
        assertEquals(2, db.query(Match.class).count());

        // Deleting bob's player row leaves ann as the only player of 101.
        db.deletePlayer("p2");
        assertEquals(1, playersOf("101").size());

        // Clearing empties both tables while the helper stays usable for the counts below.
        db.clearDBOnExists();
        assertEquals(0, db.query(Match.class).count());
        assertEquals(0, db.query(Player.class).count());
    }

    @Test
    public void refreshUpdatesStoredRowsInPlace() {
        store(GSON.fromJson(MATCHES, Match[].class));
        // The pending match finishes: the server sends it again, changed.
        String refreshed = MATCHES.replace("\"category\":\"PENDING\"", "\"category\":\"COMPLETED\"")
                .replace("\"state\":\"PENDING\"", "\"state\":\"FINISHED\",\"score\":55");
        // Each replace hits one spot: 103's category becomes COMPLETED, and cat's player p5
        // becomes FINISHED with score 55.
        store(GSON.fromJson(refreshed, Match[].class));

        // The counts stay at 3 matches and 5 players after storing the same ids again, so upsert
        // updates by id instead of inserting.
        assertEquals(3, db.query(Match.class).count());
        assertEquals(5, db.query(Player.class).count());
        // Both 101 and the newly completed 103 are unseen.
        assertEquals(Arrays.asList("101", "103"), ids(newMatches("COMPLETED")));
        List<Player> players = playersOf("103");
        Collections.sort(players);
        // After sorting, index 1 is expected to be cat's row, which carries the refreshed state
        // and score.
        assertEquals("FINISHED", players.get(1).getState());
        assertEquals(55.0, players.get(1).getScore(), 0);

        // MatchManager.markAsSeen: seen matches leave the welcome-back summary.
        List<Match> seen = newMatches("COMPLETED");
        for (Match match : seen) {
            // setSeen changes only the objects in memory; the bulkUpsert below writes them back.
            match.setSeen();
        }
        db.bulkUpsert(seen.toArray(new Match[0]));
        // No unseen completed match is left, and marking matches as seen neither adds nor removes
        // rows.
        assertEquals(0, newMatches("COMPLETED").size());
        assertEquals(3, db.query(Match.class).count());
    }

    @Test
    public void clearDBOnExistsCreatesNoDatabaseFile() {
        // Clearing before anything has opened the store must not create the file as a side effect.
        db.clearDBOnExists();
        assertFalse(context.getDatabasePath(LanravoDBHelper.DATABASE_NAME).exists());

        // Opening for writing does create it, which shows the path checked above is the right one.
        db.getWritableDatabase();
        assertTrue(context.getDatabasePath(LanravoDBHelper.DATABASE_NAME).exists());
    }
}
