/*
 * Plays whole matches under Robolectric against GameServer. Each test opens HomeActivity over the
 * game activity with openHome, starts a match through MatchJoinController.startMatch, moves the
 * main looper's clock with wait, and reads screens through text and shows. Those two join every
 * visible label with a trailing "|", so an entry like "|90|" matches one whole label. Opponents
 * are separate Players who join and score with their own HTTP calls. The helpers at the end chain
 * the steps: startAndCountDown runs the ten-second countdown until LanravoContext holds the match,
 * report hands a score to Lanravo.reportScore, and follow builds the activity that call started.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatia.coeus.mahjongtournament.UnityPlayerActivity;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.PurchaseEntriesDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.UserUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The match flow as the program joins it: MatchJoinController, the versus countdown, the game
 * started and reporting back, the results (PLOWActivity) and the live-event scoreboard.
 */
public class MatchFlowJobsTest extends MatchTestCase {

    /**
     * The join request is sent only when the countdown runs out: nothing is sent at nine seconds,
     * and exactly one POST is sent at ten.
     */
    @Test
    public void theVersusCountdownJoinsTheTournamentAndStartsTheGame() {
        openHome();
        // As the practice match after the avatar is picked.
        MatchJoinController.startMatch(tournament("z-duel"), null, home);
        // shown waits for the fragment tagged "vs" and returns its dialog's whole window, so text
        // covers every visible label of the versus.
        View versus = shown(home, "vs");
        // Each label is followed by "|", so "Z Duel|" means a label ending in the tournament's
        // name; on failure the message prints the whole screen.
        assertTrue(text(versus), text(versus).contains("Z Duel|"));
        // The user's name must end a label, and "|90|" must be a label of exactly 90.
        assertTrue(text(versus).contains(me.user.getUsername() + "|") && text(versus).contains("|90|"));

        wait(9);
        // The join is matched by the exact method and path that GameServer records, with the
        // user's id in it.
        String join = "POST /v1/users/" + me.user.getId() + "/matches";
        assertFalse(GameServer.requests().contains(join));
        // The tenth second ends the countdown; the join completes after that, so await waits for
        // LanravoContext to hold the match.
        wait(1);
        await(() -> LanravoContext.getCurrentMatch() != null);
        // Counting occurrences instead of testing containment also catches a join sent twice.
        assertEquals(1, Collections.frequency(GameServer.requests(), join));
        assertEquals("STARTED", LanravoContext.getCurrentMatch().getPlayerByUser(me.user).getState());
        // Joining leaves the app user's player STARTED, finishes the home screen and hands over to
        // the Unity game activity.
        assertTrue(home.isFinishing());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Two signs that the game was told to start: the Lanravo flag and the single message sent
        // to the Unity delegate.
        assertTrue(Lanravo.calledStartMatch);
        assertEquals(Collections.singletonList("LanravoDelegate.LanravoMatchStarted()"), UnityPlayer.sentMessages);
        // The stored user's Z balance is awaited rather than asserted, since it is only updated
        // after the join.
        await(() -> LanravoUserPreferences.instance(home).getUser().getZBalance() == 450);
    }

    @Test
    public void theReportedScoreShowsTheResultAndFollowsTheOpponentToTheEnd() throws Exception {
        // The opponent joins the same tournament first but does not score yet, so my results list
        // them as playing and show no placement.
        Player opponent = player();
        Match open = join(opponent, "z-duel");
        openHome();
        PLOWActivity plow = playAndReport("z-duel", 120);
        assertTrue(shows(plow), shows(plow).contains(opponent.user.getUsername() + "|Playing now|"));
        assertFalse(shows(plow).contains("You placed"));

        // Once the opponent scores 80, wait(2) moves the clock on so the results screen can pick
        // up the new score and show the placement.
        score(opponent, open, 80);
        wait(2);
        await(() -> shows(plow).contains("You placed"));
        assertTrue(shows(plow), shows(plow).contains("|90|5|"));
        assertTrue(shows(plow).contains(opponent.user.getUsername() + "|80|"));
        // Next finishes the results screen and returns to HomeActivity.
        click(plow.findViewById(R.id.contents_container), "Next");
        assertTrue(plow.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(plow).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLostResultShowsItsMedal() throws Exception {
        Player opponent = player();
        score(opponent, join(opponent, "z-duel"), 200);
        openHome();
        PLOWActivity plow = playAndReport("z-duel", 120);
        await(() -> shows(plow).contains("You placed"));
        ImageView medal = (ImageView) plow.findViewById(R.id.place_icon);
        assertTrue(medal.isShown());
        assertEquals(R.drawable.ic_medal_2nd_place_lrg, shadowOf(medal.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void abortingEndsTheTurnAborted() {
        openHome();
        startAndCountDown("z-duel");
        // Aborting from the game activity opens the results through follow. The player is marked
        // ABORTED on screen and in the match, and LanravoContext no longer holds a current match.
        Lanravo.abortMatch(game);
        PLOWActivity plow = follow(game);
        await(() -> shows(plow).contains(me.user.getUsername() + "|ABORTED|"));
        assertEquals("ABORTED", plow.event.match.getPlayerByUser(me.user).getState());
        assertNull(LanravoContext.getCurrentMatch());
    }

    @Test
    public void aScoreFromAGameThatNeverStartedTheMatchIsSentWithANotice() {
        openHome();
        startAndCountDown("z-duel");
        // Clearing the flag after the countdown acts as a game that never called start. The score
        // must still reach the server, and a GeneralAlertDialog notice appears over the results.
        Lanravo.calledStartMatch = false;
        PLOWActivity plow = report(120);
        assertTrue(text(shown(plow, GeneralAlertDialog.TAG)).contains("not started properly"));
        await(() -> shows(plow).contains(me.user.getUsername() + "|120|"));
    }

    @Test
    public void aRefusedScoreIsOfferedAgainUntilItGoesThrough() {
        openHome();
        startAndCountDown("z-duel");
        // While GameServer has the app disabled, the score report fails and a dialog offers to
        // send it again. After re-enabling, Retry resends it until my 120 shows.
        GameServer.setAppDisabled(true);
        PLOWActivity plow = report(120);
        View retry = shown(plow, GeneralAlertDialog.TAG);
        assertTrue(text(retry).contains("could not be sent"));
        GameServer.setAppDisabled(false);
        click(retry, "Retry");
        await(() -> shows(plow).contains(me.user.getUsername() + "|120|"));
    }

    @Test
    public void tooLittleMoneyOffersTheStore() {
        openHome();
        // This user has made no deposit, so cash-duel opens a "funds" dialog. Its add button
        // closes both the funds and versus fragments and records a switch to the store tab.
        MatchJoinController.startMatch(tournament("cash-duel"), null, home);
        shown(home, "funds").findViewById(R.id.skz_funds_add).performClick();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("funds"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("vs"));
        assertTrue(events().contains("switchToTab:STORE"));
    }

    @Test
    public void liveEventRulesShowOnceThenTheVersusIsAgainstEveryone() {
        openHome();
        // weekend-open is a live event. Its first start shows the rules under the "prize" tag, and
        // the versus opens only after the checkbox is ticked and the form submitted, naming
        // Everyone as the opponent.
        MatchJoinController.startMatch(tournament("weekend-open"), null, home);
        View rules = shown(home, "prize");
        assertTrue(text(rules), text(rules).contains("Weekend Open|1st place|$25.00|2nd place|"));
        rules.findViewById(R.id.seen_rule_checkBox).performClick();
        rules.findViewById(R.id.skz_seen_rule_submit).performClick();
        assertTrue(text(shown(home, "vs")).contains("|Everyone|"));
        // A cash match asks for the screen capture first; refused, the versus closes.
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // idle lets the cancelled result be handled before the fragment lookup.
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("vs"));

        // A second start goes straight to the versus with no rules dialog.
        MatchJoinController.startMatch(tournament("weekend-open"), null, home);
        shown(home, "vs");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("prize"));
    }

    @Test
    public void playAgainAsksForTheSameStakes() {
        openHome();
        PLOWActivity plow = playAndReport("z-duel", 120);
        // Play again raises a platform AlertDialog about keeping the same stakes; its positive
        // button opens a new versus for the same tournament over the results screen.
        click(plow.findViewById(R.id.contents_container), "Play again");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("same stakes"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(shown(plow, "vs")).contains("Z Duel|"));
    }

    @Test
    public void theRulesPauseTheCountdownAndBeginShortensIt() {
        openHome();
        MatchJoinController.startMatch(tournament("z-duel"), null, home);
        View versus = shown(home, "vs");
        // With the rules open from the versus, the countdown is paused: thirty seconds pass with
        // no match joined.
        click(versus, "Rules");
        View rules = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("vs")
                .getChildFragmentManager().findFragmentByTag("details")).getDialog().getWindow().getDecorView();
        assertTrue(text(rules), text(rules).contains("Best score of two players wins the Z pot."));
        wait(30);
        assertNull(LanravoContext.getCurrentMatch());
        rules.findViewById(R.id.btn_details_close).performClick();
        // After the rules are closed, Begin leaves about three seconds: there is no match at two
        // seconds and a joined match by three.
        click(versus, "Begin");
        wait(2);
        assertNull(LanravoContext.getCurrentMatch());
        wait(1);
        await(() -> LanravoContext.getCurrentMatch() != null);
    }

    @Test
    public void aRefusedJoinIsExplainedAndCanBeRetried() {
        openHome();
        Tournament duel = tournament("z-duel");
        // With the app disabled, the countdown still runs out, the join is refused and a dialog
        // mentioning "blocked" offers Retry. Once the app is enabled, Retry joins and hands over
        // to the game.
        GameServer.setAppDisabled(true);
        MatchJoinController.startMatch(duel, null, home);
        shown(home, "vs");
        wait(10);
        View error = shown(home, GeneralAlertDialog.TAG);
        assertTrue(text(error), text(error).contains("blocked"));
        GameServer.setAppDisabled(false);
        click(error, "Retry");
        await(() -> LanravoContext.getCurrentMatch() != null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aCashMatchRecordsWithConsentAndTheResultsReplayBothTurns() throws Exception {
        Player opponent = player();
        deposit(opponent);
        score(opponent, join(opponent, "cash-duel"), 80);
        openHome();
        deposit(me);
        // My own deposit reaches the stored user only through UserUtils.updateUser, hence the
        // await on a cash balance of 5.
        UserUtils.updateUser(home);
        await(() -> LanravoUserPreferences.instance(home).getUser().getCashBalance() == 5);
        MatchJoinController.startMatch(tournament("cash-duel"), null, home);
        shown(home, "vs");
        // A cash match first asks for screen-capture consent, and without that result no match is
        // joined even after ten seconds.
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        wait(10);
        assertNull(LanravoContext.getCurrentMatch());
        // Granting consent lets the countdown join; the granted result code is kept in
        // LanravoContext.
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, new Intent());
        wait(10);
        await(() -> LanravoContext.getCurrentMatch() != null);
        assertEquals(Activity.RESULT_OK, LanravoContext.getReplayResultCode());

        PLOWActivity plow = report(120);
        await(() -> shows(plow).contains("You placed"));
        assertTrue(shows(plow), shows(plow).contains("|$1.80|10|"));
        // Replay shows both names in order, then the same amount label, Share and Close.
        click(plow.findViewById(R.id.contents_container), "Replay");
        String names = me.user.getUsername() + "|" + opponent.user.getUsername();
        await(() -> shows(plow).contains(names + "|$1.80|Share|Close|"));
        // Share starts an intent that wraps the share intent under EXTRA_INTENT, whose text is my
        // player's replay URL.
        click(plow.findViewById(R.id.contents_container), "Share");
        Intent share = shadowOf(plow).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(plow.event.match.getPlayerByUser(me.user).getReplayUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLiveEventScoreboardRanksEveryEntryAndReplaysThem() throws Exception {
        // The opponent scored 300 in weekend-open earlier. Marking the event as seen skips the
        // rules dialog, and consent is granted straight away.
        Player opponent = player();
        score(opponent, join(opponent, "weekend-open"), 300);
        openHome();
        LanravoUserPreferences.instance(home).setSeenLiveEvents("weekend-open");
        MatchJoinController.startMatch(tournament("weekend-open"), null, home);
        shown(home, "vs");
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        wait(10);
        await(() -> LanravoContext.getCurrentMatch() != null);
        PLOWActivity plow = report(120);
        // The live-event results show my score, the best score and two entries.
        await(() -> shows(plow).contains("|Your score: |120|Best score|120|Entries|2|"));
        click(plow.findViewById(R.id.contents_container), "Next");

        // Comparing positions in the joined text proves the opponent's 300 ranks above my 120.
        EventScoreboardActivity board = follow(plow);
        ViewGroup rows = (ViewGroup) board.findViewById(R.id.custom_items_recycler_view);
        await(() -> text(rows).contains(me.user.getUsername()));
        assertTrue(text(rows), text(rows).indexOf(opponent.user.getUsername()) < text(rows).indexOf(me.user.getUsername()));
        // The ends-in label follows the looper's clock: an hour of wait turns 71:59 into 70:59.
        TextView ends = (TextView) board.findViewById(R.id.skz_leaderboard_ends);
        assertTrue(ends.getText().toString(), ends.getText().toString().startsWith("Ends in 71:59:"));
        wait(3600);
        assertTrue(ends.getText().toString(), ends.getText().toString().startsWith("Ends in 70:59:"));
        // A row's popup replays that entry beside mine.
        rows.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.replayButton).performClick();
        // Row 0 is the opponent's, the top of the ranking, so the replay opened through follow
        // names them.
        PLOWActivity replay = follow(board);
        await(() -> shows(replay).contains(opponent.user.getUsername()));

        // Next on the board sets its result. Handing that result back to the results screen that
        // started the board finishes the results screen too.
        click(board.getWindow().getDecorView(), "Next");
        shadowOf(plow).receiveResult(board.getIntent(), shadowOf(board).getResultCode(), null);
        assertTrue(plow.isFinishing());
    }

    @Test
    public void yesBuysTheChosenOfferWhenAnEndedOneIsListedFirst() {
        // The first offer's end has already passed, so only offers 12 and 13 are listed. Position
        // 1 is therefore offer 13, and confirming must buy that one.
        Tournament.LiveEvent event = Lanravo.GSON.fromJson("{\"ticket_offers\":["
                + "{\"id\":11,\"title\":\"5 more entries\",\"amount\":4.99,\"entries\":5,\"start\":\"2020-01-01T00:00:00\",\"end\":\"2020-01-02T00:00:00\"},"
                + "{\"id\":12,\"title\":\"5 more entries\",\"amount\":4.99,\"entries\":5,\"start\":\"2020-01-01T00:00:00\",\"end\":\"2099-01-01T00:00:00\"},"
                + "{\"id\":13,\"title\":\"12 entries\",\"amount\":9.99,\"entries\":12,\"start\":\"2020-01-01T00:00:00\",\"end\":\"2099-01-01T00:00:00\"}]}",
                Tournament.LiveEvent.class);
        // Collects every offer the dialog confirms.
        List<Tournament.LiveEvent.TicketOffer> bought = new ArrayList<>();
        PurchaseEntriesDialog dialog = PurchaseEntriesDialog.newInstance(event);
        dialog.setContect(activity);
        dialog.setPurchaseEntriesListener(bought::add);
        dialog.show(activity.getSupportFragmentManager());
        idle();
        ListView offers = dialog.getDialog().findViewById(R.id.match_tiers);
        assertEquals(2, offers.getCount());
        // Position and id 1 select the second listed offer.
        offers.performItemClick(offers.getChildAt(1), 1, 1);
        dialog.getDialog().findViewById(R.id.confirm_purchase_button).performClick();
        assertEquals(13, bought.get(0).getId());
    }

    // -----------------------------------------------------------------------------

    private void startAndCountDown(String tournamentId) {
        // Starts the match, waits for the versus, runs the ten seconds of countdown and waits for
        // the join to land in LanravoContext.
        MatchJoinController.startMatch(tournament(tournamentId), null, home);
        shown(home, "vs");
        wait(10);
        await(() -> LanravoContext.getCurrentMatch() != null);
    }

    /** The game reports its score: the results screen it opens. */
    private PLOWActivity report(int score) {
        // The score is reported on the game activity as a BigDecimal; follow then builds the
        // results activity this started.
        Lanravo.reportScore(game, new BigDecimal(score));
        return follow(game);
    }

    private PLOWActivity playAndReport(String tournamentId, int score) {
        startAndCountDown(tournamentId);
        PLOWActivity plow = report(score);
        // Returns only once my own row with this score is on screen, so callers begin from a
        // settled results screen.
        await(() -> shows(plow).contains(me.user.getUsername() + "|" + score + "|"));
        return plow;
    }

    /** The activity the last one started, started as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from) {
        // idle runs pending work so the start is recorded. getNextStartedActivity then takes the
        // intent, which builds and sets up the activity class it names.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test instead of escaping as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
