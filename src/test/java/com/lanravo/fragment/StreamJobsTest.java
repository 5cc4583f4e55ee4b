/*
 * Exercises the Stream tab against matches that the app's user and other players create through
 * direct calls, each made with that player's own token. Each test builds match state first, then
 * opens the tab the way the JavaScript tab bar does. It waits until every match-list fetch the
 * server saw has produced a MatchesLoadedEvent on the bus and no loader is running, and only then
 * reads row texts. Rows are found by visible text and their buttons are clicked. Results are
 * checked in the screen text, the request log and the current match.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.R;
import com.lanravo.context.LanravoContext;
import com.lanravo.api.SingletonBus;
import com.lanravo.model.Match;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.server.GameServer;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Stream tab as the JavaScript side opens it: rows read from the local database once the
 * user's matches are fetched, and their actions, on matches played on the server stand-in.
 */
public class StreamJobsTest extends MatchTestCase {
    /**
     * Counts MatchesLoadedEvents, which openStream compares with the number of match-list fetches.
     */
    private final AtomicInteger loads = new AtomicInteger();

    @Before
    public void countMatchLoads() {
        // JUnit runs superclass @Before methods first, so this subscriber is registered on the new
        // bus that MatchTestCase's setup installed.
        SingletonBus.INSTANCE.register(new Object() {
            @Subscribe
            public void loaded(MatchesLoadedEvent event) {
                loads.incrementAndGet();
            }
        });
    }

    @Test
    public void theStreamListsEachKindOfMatchAndAcceptingAChallengePlaysIt() throws Exception {
        Player opponent = player();
        openHome();
        challenge(opponent, duel(opponent, 80, 120));
        score(me, join(me, "z-duel"), 50);
        View stream = openStream();
        await(() -> text(stream).contains("Awaiting challenger"));
        assertTrue(text(stream), text(stream).contains("Your turn|" + opponent.user.getUsername() + "|Rematch requested|"));
        assertTrue(text(stream).contains("Complete|You won!|Vs " + opponent.user.getUsername()));
        assertTrue(text(stream).contains("Pending|Awaiting challenger|Your score:  50|"));

        // Accepting shows the vs screen with the opponent's name.
        row(stream, "Rematch requested").findViewById(R.id.accept).performClick();
        assertTrue(text(shown(home, "vs")).contains(opponent.user.getUsername()));
        // Ten seconds on the main looper's clock let delayed work run. After that, the current
        // match is set, the accept call has been made and home is finishing.
        wait(10);
        await(() -> LanravoContext.getCurrentMatch() != null);
        assertTrue(GameServer.requests().contains("POST /v1/users/" + me.user.getId() + "/matches/"
                + LanravoContext.getCurrentMatch().getId() + "/accept"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void decliningAChallengeCancelsTheRematch() throws Exception {
        Player opponent = player();
        openHome();
        challenge(opponent, duel(opponent, 80, 120));
        View stream = openStream();
        row(stream, "Rematch requested").findViewById(R.id.reject).performClick();
        // Declining marks the rematch as declined and removes the Your turn row.
        await(() -> text(stream).contains("Rematch declined"));
        assertFalse(text(stream).contains("Your turn"));
    }

    @Test
    public void aLostMatchOffersARematchAndAWonOneThePlayTab() throws Exception {
        Player opponent = player();
        openHome();
        duel(opponent, 80, 120);
        // 200 to 100 is a loss for me, and the earlier 80 to 120 is a win.
        duel(opponent, 200, 100);
        View stream = openStream();
        // The play button on a won match switches the JavaScript tab to PLAY.
        row(stream, "You won!").findViewById(R.id.launch_play).performClick();
        assertTrue(events().contains("switchToTab:PLAY"));

        // The play button on a lost match starts a rematch. The new current match is marked as a
        // rematch, and the opponent is still PENDING in it.
        row(stream, "You lost").findViewById(R.id.launch_play).performClick();
        assertTrue(text(shown(home, "vs")).contains(opponent.user.getUsername()));
        wait(10);
        await(() -> LanravoContext.getCurrentMatch() != null);
        assertTrue(LanravoContext.getCurrentMatch().isRematch());
        assertEquals("PENDING", LanravoContext.getCurrentMatch().getPlayerByUser(opponent.user).getState());
        assertTrue(GameServer.requests().contains("POST /v1/users/" + me.user.getId() + "/rematches"));
    }

    @Test
    public void anOpenPendingMatchFollowsThePlayingOpponentToTheEnd() throws Exception {
        Player opponent = player();
        openHome();
        Match mine = join(me, "z-duel");
        score(me, mine, 50);
        // The opponent joins the same tournament after my score is in. My row then names them,
        // with their score shown as in progress.
        Match theirs = join(opponent, "z-duel");
        View stream = openStream();
        // Clicking the row follows the match, which polls it right away.
        row(stream, "Awaiting challenger").performClick();
        await(() -> text(stream).contains(opponent.user.getUsername() + "|Score: in progress|"));
        assertTrue(text(stream), text(stream).contains("Score: 50|"));
        // Polled at once, then every two minutes until the opponent has played.
        String poll = "GET /v1/users/" + me.user.getId() + "/matches/" + mine.getId();
        await(() -> GameServer.requests().contains(poll));
        await(() -> text(stream).contains("|90|"));
        score(opponent, theirs, 80);
        // After 119 seconds no second poll has run, so the row still reads Pending. The 120th
        // second triggers the poll, and the 80 to 50 result shows as a loss.
        wait(119);
        assertTrue(text(stream).contains("Pending"));
        wait(1);
        await(() -> text(stream).contains("You lost"));
        assertFalse(text(stream).contains("Pending"));
    }

    @Test
    public void aCompletedCashMatchReplaysBothTurns() throws Exception {
        Player opponent = player();
        deposit(opponent);
        openHome();
        deposit(me);
        score(opponent, join(opponent, "cash-duel"), 80);
        score(me, join(me, "cash-duel"), 120);
        // Replay opens a screen showing both names, the amount, and Share and Close.
        row(openStream(), "You won!").findViewById(R.id.launch_replay).performClick();
        String names = me.user.getUsername() + "|" + opponent.user.getUsername();
        await(() -> shows(home).contains(names + "|$1.80|Share|Close|"));
    }

    @Test
    public void moreListsTheWholeCategoryWhereAChallengeCanBeDeclined() throws Exception {
        Player opponent = player();
        openHome();
        // Three challenges are more than the Stream shows in one category, leaving one behind the
        // 1 more link.
        for (int i = 0; i < 3; i++) {
            challenge(opponent, duel(opponent, 80, 120));
        }
        View stream = openStream();
        await(() -> text(stream).contains("1 more"));
        click(stream, "1 more");
        View list = shown(home, "LIST");
        // split gives one more part than there are occurrences, because the text after the last
        // occurrence is never empty. So 4 parts means three challenges, and 3 parts means two
        // remain after the decline.
        await(() -> text(list).split("Rematch requested").length == 4);
        // The full list starts with the Your turn header.
        assertTrue(text(list), text(list).startsWith("Your turn|"));
        row(list, "Rematch requested").findViewById(R.id.reject).performClick();
        await(() -> text(list).split("Rematch requested").length == 3);
    }

    @Test
    public void pullingDownFetchesNewMatchesAndTheTicketzRowOpensTicketz() throws Exception {
        Player opponent = player();
        openHome();
        View stream = openStream();
        // The duel is made after the tab has loaded, so only the refresh can bring its row in.
        duel(opponent, 80, 120);
        ((MatchStreamFragment) home.getSupportFragmentManager().findFragmentByTag("stream")).onRefresh();
        row(stream, "You won!");
        ((RecyclerView) stream.findViewById(R.id.match_stream)).getChildAt(1).performClick();
        // The laid-out row at index 1, once clicked, must bring up the Ticketz screen.
        shown(home, "ticketz");
    }

    @Test
    public void eventsPostedWhileTheBusIsPausedArriveOnce() {
        // A subscriber there takes the event at once, and not again on resume.
        SingletonBus.INSTANCE.setPaused(true);
        SingletonBus.INSTANCE.post(new MatchesLoadedEvent());
        // The counter registered in setup receives the event at once, even while the bus is
        // paused.
        assertEquals(1, loads.get());
        SingletonBus.INSTANCE.setPaused(false);
        assertEquals(1, loads.get());

        // One with no subscriber yet waits for the resume.
        AtomicInteger submitted = new AtomicInteger();
        SingletonBus.INSTANCE.setPaused(true);
        SingletonBus.INSTANCE.post(new MatchEvent());
        SingletonBus.INSTANCE.register(new Object() {
            @Subscribe
            public void submitted(MatchEvent event) {
                submitted.incrementAndGet();
            }
        });
        // While the bus is paused, the late subscriber gets nothing; resuming delivers the
        // buffered event to it exactly once.
        assertEquals(0, submitted.get());
        SingletonBus.INSTANCE.setPaused(false);
        assertEquals(1, submitted.get());
    }

    // -----------------------------------------------------------------------------

    /** A completed duel: the opponent plays first, then the app's user in the same match. */
    private Match duel(Player opponent, int theirScore, int myScore) throws Exception {
        // The match returned is the answer to my score, and challenge refers to it by id.
        score(opponent, join(opponent, "z-duel"), theirScore);
        return score(me, join(me, "z-duel"), myScore);
    }

    private static void challenge(Player opponent, Match completed) throws Exception {
        // The opponent sends the rematch request, so the app's user is the one who has to answer
        // it.
        send(opponent, "POST", "/rematches", "{\"match_id\":\"" + completed.getId() + "\",\"tournament_id\":\"z-duel\"}");
    }

    /** As the JavaScript tab bar does: the Stream tab placed in its frame. */
    private View openStream() {
        // The frame is 360 wide and 3000 tall, so each row can be laid out and read as a child.
        Map<String, Object> frame = new HashMap<>();
        frame.put("x", 0.0);
        frame.put("y", 0.0);
        frame.put("width", 360.0);
        frame.put("height", 3000.0);
        js().gotoDestination("Stream", JavaOnlyMap.from(frame), null);
        View stream = shown(home, "stream");
        // Every match list fetched so far stored, and the list loaded from it.
        String fetch = "GET /v1/users/" + me.user.getId() + "/matches";
        // Waits until every fetch the server saw has a matching load and no loader is still
        // reading the database.
        await(() -> loads.get() == Collections.frequency(GameServer.requests(), fetch)
                && !home.getSupportFragmentManager().findFragmentByTag("stream").getLoaderManager().hasRunningLoaders());
        return stream;
    }

    /** The row showing the text, once it is there. */
    private static View row(View list, String shows) {
        // Waits for the text first; the loop then takes the first laid-out row whose text contains
        // it.
        await(() -> text(list).contains(shows));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.match_stream);
        for (int i = 0; ; i++) {
            if (text(rows.getChildAt(i)).contains(shows)) {
                return rows.getChildAt(i);
            }
        }
    }
}
