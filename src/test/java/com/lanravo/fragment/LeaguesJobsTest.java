/*
 * Runs the Leagues tab in HomeActivity against the test game server. Users come from newUser,
 * which signs each one in after playing a given number of z-duels, each new user reporting a lower
 * score than the one before. Since the last user made is the one signed in, me is always created
 * last. Each test starts home, opens the tab as LanravoModule.gotoDestination does, awaits
 * fragments by tag and reads board texts. Together they cover the first-visit prize dialog, the
 * locked board, the full ranking with its popups and paging, and the end-of-period congratulations
 * and winners. The last case builds a congrats fragment straight from JSON.
 */
package com.lanravo.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.model.Leaderboard;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Leagues tab (LeaderboardFragment and the screens it opens), started as the JavaScript starts it. */
public class LeaguesJobsTest extends LeaguesTestCase {

    @Test
    public void aFirstVisitShowsTheUnlockedPrizesThenTheCashAndZBoards() {
        // a is made first, so its score is higher than me's.
        String[] a = newUser(3);
        String[] me = newUser(3);
        startHome();
        Fragment leagues = gotoLeagues();

        // The leaderboard has not been seen yet, so the unlocked-prizes tutorial comes up first.
        DialogFragment unlocked = shown("tutorial");
        assertEquals("$80.00", text(unlocked.getView(), R.id.skz_leaderboard_unlocked_prizes_title));
        assertTrue(text(unlocked.getView(), R.id.skz_days_left).length() > 0);
        unlocked.getView().findViewById(R.id.skz_leaderboard_unlocked_next).performClick();

        // Six names means both boards have loaded, three places each.
        await(() -> texts(leagues.getView(), R.id.skz_leader_name).size() == 6);
        ViewGroup boards = leagues.getView().findViewById(R.id.skz_leaderboard_home_container);
        // The first board has no players and shows three OPEN places; the second, headed 1,750,
        // lists a, then me, then one OPEN place.
        assertEquals("$80", text(boards.getChildAt(0), R.id.leader_header_prize));
        assertEquals(Arrays.asList("OPEN", "OPEN", "OPEN"), texts(boards.getChildAt(0), R.id.skz_leader_name));
        assertEquals("1,750", text(boards.getChildAt(1), R.id.leader_header_prize));
        assertEquals(Arrays.asList(a[1], me[1], "OPEN"), texts(boards.getChildAt(1), R.id.skz_leader_name));
        // The visit is recorded, so the tutorial is not shown again.
        assertTrue(LanravoUserPreferences.instance(home).hasSeenLeaderboard());
    }

    @Test
    public void beforeEnoughGamesTheBoardSaysHowManyAreLeft() {
        // One game each; the board asks for 2 more, so unlocking takes 1 + 2 = 3 games.
        newUser(1);
        newUser(1);
        startHome();
        Fragment leagues = gotoLeagues();

        await(() -> leagues.getView().findViewById(R.id.unlock_layer).getVisibility() == View.VISIBLE);
        assertEquals("Play 2 more games to unlock this league", text(leagues.getView(), R.id.skz_leaderboard_unlock));
        assertEquals("$80.00", text(leagues.getView(), R.id.skz_leaderboard_locked_total_prizes));
        // A locked board shows no tutorial.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("tutorial"));
    }

    @Test
    public void allRankingsListsThePlayersWithOpenPlacesAndARowOpensThatPlayersProfile() {
        String[] a = newUser(3);
        String[] me = newUser(3);
        // Marks the leaderboard as seen so no tutorial gets in the way.
        LanravoUserPreferences.instance(activity).setSeenLeaderboards(true);
        startHome();
        Fragment leagues = gotoLeagues();
        // One all-rankings button per board.
        await(() -> texts(leagues.getView(), R.id.leader_home_all_ranking_cash).size() == 2);
        ViewGroup boards = leagues.getView().findViewById(R.id.skz_leaderboard_home_container);
        // Opens the full ranking of the second board.
        boards.getChildAt(1).findViewById(R.id.leader_home_all_ranking_cash).performClick();

        Fragment detail = shown("LEAGUESDETAIL");
        RecyclerView list = detail.getView().findViewById(R.id.skz_leaderboard_list);
        await(() -> texts(list, R.id.skz_leader_name).size() == 3);
        assertEquals(Arrays.asList(a[1], me[1], "OPEN"), texts(list, R.id.skz_leader_name));
        // The detail screen hides Leagues rather than replacing it.
        assertTrue(leagues.isHidden());

        // An open place has no player to show; a player's row has a popup that leads to the profile.
        Dialog before = ShadowDialog.getLatestDialog();
        // A row with an OPEN place opens no dialog, which is checked by the latest dialog staying
        // the same object.
        row(list, "OPEN").performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        row(list, a[1]).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotSame(before, popup);
        // The popup names a; the first child of its custom area leads to the profile.
        assertEquals(a[1], text(popup.getWindow().getDecorView(), R.id.modal_view_username));
        ((ViewGroup) popup.findViewById(R.id.custom)).getChildAt(0).performClick();

        await(() -> home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof ProfileFragment);
        View profile = home.getSupportFragmentManager().findFragmentById(R.id.contents_container).getView();
        await(() -> text(profile, R.id.skz_profile_username).equals(a[1]));
        // The profile was fetched from the server by a's id.
        assertTrue(GameServer.requests().contains("GET /v1/users/" + a[0] + "/profile"));
    }

    @Test
    public void anEndedBoardCongratulatesOnceThenShowsTheWinners() {
        // Reported scores are 100000, 99999, 99998 and 99997 in creation order; me, users[3], has
        // three games and the lowest score.
        String[][] users = {newUser(1), newUser(1), newUser(3), newUser(3)};
        String[] me = users[3];
        // Ends the server's leaderboard periods, so the boards open as finished.
        GameServer.endLeaderboardPeriods();
        LanravoUserPreferences.instance(activity).setSeenLeaderboards(true);
        startHome();
        Fragment leagues = gotoLeagues();

        // The congrats fragment is found by type, through congrats(), not by tag.
        await(() -> congrats() != null && congrats().getView() != null);
        View congrats = congrats().getView();
        // In fourth place, me gets no winnings section.
        assertEquals(View.GONE, congrats.findViewById(R.id.skz_leaderboard_congrats_winnings_frame).getVisibility());
        congrats.findViewById(R.id.skz_leaderboard_congrats_next).performClick();

        View winners = this.<DialogFragment>shown("winners").getView();
        assertNull(congrats());
        assertEquals("Practice league results", text(winners, R.id.skz_leader_winners_title));
        // users[2] is expected first, ahead of users[0] and users[1] although they reported higher
        // scores (100000 and 99999 against 99998), and me comes fourth.
        assertEquals(Arrays.asList(users[2][1], users[0][1], users[1][1]), Arrays.asList(
                text(winners, R.id.skz_leader_winner_1_name), text(winners, R.id.skz_leader_winner_2_name),
                text(winners, R.id.skz_leader_winner_3_name)));
        assertEquals(View.VISIBLE, winners.findViewById(R.id.skz_leader_user_not_top_three).getVisibility());
        assertEquals(me[1], text(winners, R.id.skz_leader_winner_user_name));
        assertEquals("4TH", text(winners, R.id.skz_leaderboard_winner_rank));

        winners.findViewById(R.id.share).performClick();
        // Sharing starts a chooser intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Done hands the tab back to the JavaScript, which shows Leagues again: no second congratulation.
        winners.findViewById(R.id.skz_leader_winners_done).performClick();
        idle();
        // Done removes the Leagues fragment and asks the JavaScript side to switch back to the
        // tab.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LEAGUES"));
        List<ReactContext.JSCall> calls = home.getReactInstanceManager().getCurrentReactContext().getJSCalls();
        assertEquals(Arrays.asList("switchToTab", "LEAGUES"), calls.get(calls.size() - 1).args);
        Fragment again = gotoLeagues();
        await(() -> texts(again.getView(), R.id.leader_home_all_ranking_cash).size() == 2);
        // Reopening the tab shows the boards without a second congratulation.
        assertNull(congrats());
    }

    @Test
    public void aPlaceWithNoPrizeOfItsOwnShowsNoWinnings() {
        // Only place 1 carries a prize, and the player sits in place 2.
        Leaderboard board = Lanravo.GSON.fromJson("{\"type\":\"CASH\",\"prizes\":[{\"place\":1,\"amount\":50}],"
                + "\"player\":{\"name\":\"me\",\"place\":2}}", Leaderboard.class);
        LeaderboardCongratsFragment congrats = LeaderboardCongratsFragment.newInstance(board);
        congrats.show(activity.getSupportFragmentManager(), "congrats");
        idle();
        // With no prize for place 2, the winnings section stays hidden.
        assertEquals(View.GONE, congrats.getView().findViewById(R.id.skz_leaderboard_congrats_winnings_frame).getVisibility());
    }

    @Test
    public void allRankingsLoadsTheNextPageAtTheEndOfTheList() {
        String[][] users = new String[52][];
        for (int i = 0; i < users.length; i++) {
            // Fifty users play one game each and the last two play three, 52 players in all.
            users[i] = newUser(i < 50 ? 1 : 3);
        }
        LanravoUserPreferences.instance(activity).setSeenLeaderboards(true);
        startHome();
        Fragment leagues = gotoLeagues();
        await(() -> texts(leagues.getView(), R.id.leader_home_all_ranking_cash).size() == 2);
        ViewGroup boards = leagues.getView().findViewById(R.id.skz_leaderboard_home_container);
        boards.getChildAt(1).findViewById(R.id.leader_home_all_ranking_cash).performClick();
        RecyclerView list = this.<Fragment>shown("LEAGUESDETAIL").getView().findViewById(R.id.skz_leaderboard_list);
        // The first page has 50 players, each between dividers.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 101);

        // Scrolling far past the end asks for the next page; it adds two players and their
        // dividers, so the count goes from 101 to 105.
        list.scrollBy(0, 100000);
        await(() -> list.getAdapter().getItemCount() == 105);
        list.scrollBy(0, 100000);
        idle();
        List<String> last = texts(list, R.id.skz_leader_name);
        // The tail of the list after the second page is expected to be users[49], then users[51].
        assertEquals(Arrays.asList(users[49][1], users[51][1]), last.subList(last.size() - 2, last.size()));
    }

    /**
     * Returns the added LeaderboardCongratsFragment, or null when none is added.
     */
    private LeaderboardCongratsFragment congrats() {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LeaderboardCongratsFragment && f.isAdded()) {
                return (LeaderboardCongratsFragment) f;
            }
        }
        return null;
    }

    /**
     * Searches only the rows currently attached to the list, so the named row must be laid out on
     * screen; otherwise it fails with an AssertionError.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.skz_leader_name).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + name);
    }
}
