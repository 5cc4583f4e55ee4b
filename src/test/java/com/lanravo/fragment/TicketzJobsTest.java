/*
 * Drives the Ticketz screen from the side menu against the test game server. It checks the
 * three-prize list, the zero starting balance, the three-step first-visit tutorial, the info
 * screen's tier text and the whole claim flow. Two private helpers serve the tests: shown idles
 * and then looks a dialog up by its class-name tag, and prizes returns the prize list only once
 * its adapter is set. The claim test first earns ticketz by having two accounts finish one Z duel
 * through play. It then logs the first account back in and marks the tutorial seen, so no tutorial
 * dialog covers the list.
 */
package com.lanravo.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.fragment.dialog.TicketzTutorial2Dialog;
import com.lanravo.fragment.dialog.TicketzTutorial3Dialog;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Ticketz (side menu "Ticketz"): prizes, tutorial, tier info, and claiming a prize. */
public class TicketzJobsTest extends DrawerTestCase {

    private DialogFragment shown(Class<?> dialog) {
        // Idling first lets pending fragment transactions commit; without it a dialog just
        // requested would not yet be findable under its tag.
        idle();
        // The tag is the dialog's fully qualified class name, and a missing tag yields null, so
        // the test's chained getDialog call fails loudly rather than passing.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(dialog.getName());
    }

    private RecyclerView prizes(Fragment ticketz) {
        RecyclerView list = (RecyclerView) ticketz.getView().findViewById(R.id.skz_ticketz_recyclerview);
        // The adapter is attached only after the prizes load, so reading its count earlier would
        // dereference null; the idle after it lays the rows out so getChildAt has children.
        await(() -> list.getAdapter() != null);
        idle();
        return list;
    }

    @Test
    public void theFirstVisitRunsTheTutorialOverThePrizesThenTheInfoShowsTheTiers() {
        createUserAndLogIn();
        startHome();
        Fragment ticketz = menu(R.id.menu_ticketz);
        // A new account sees all three prizes and a balance of "0".
        assertEquals(3, prizes(ticketz).getAdapter().getItemCount());
        assertEquals("0", ((TextView) ticketz.getView().findViewById(R.id.skz_ticketz_balance)).getText().toString());

        // Each button opens the next tutorial dialog, so the three clicks must come in this order;
        // the test expects the seen flag only after the third dialog's start button.
        shown(TicketzTutorial1Dialog.class).getDialog().findViewById(R.id.skz_ticketz_tut1_next_btn).performClick();
        shown(TicketzTutorial2Dialog.class).getDialog().findViewById(R.id.skz_ticketz_tut2_next_btn).performClick();
        shown(TicketzTutorial3Dialog.class).getDialog().findViewById(R.id.skz_ticketz_tut3_start_btn).performClick();
        idle();
        assertTrue(LanravoUserPreferences.instance(home).hasSeenTicketz());

        // The first info tap leaves home before the GET /v1/ticketz answer arrives, so the late
        // answer lands with no screen to fill; the second tap then opens info normally.
        leaveBeforeTheAnswer(home, () -> ticketz.getView().findViewById(R.id.skz_ticketz_info_btn).performClick(), "GET /v1/ticketz");
        click(ticketz, R.id.skz_ticketz_info_btn);
        Fragment info = screen();
        assertTrue(info instanceof TicketzInfoFragment);
        TextView multiplier = (TextView) info.getView().findViewById(R.id.skz_ticketz_info_multiplier);
        // The multiplier is filled from the ticketz answer, so it is awaited; a balance of 0 sits
        // in the 1x tier, whose next goal is 5,000.
        await(() -> "1x multiplier".equals(multiplier.getText().toString()));
        assertEquals("5,000", ((TextView) info.getView().findViewById(R.id.skz_ticketz_info_next_tier_goal)).getText().toString());
    }

    /** A match of the Z duel, joined and finished with the score. */
    private void play(User user, Tournament tournament, int score) {
        // A fresh random UUID on each join keeps two joins from sharing an id.
        Match match = call(Match.class, cb -> api.user().joinMatch(user.getId(), UUID.randomUUID().toString(),
                new UserApi.JoinMatch(activity, tournament), cb));
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = BigDecimal.valueOf(score);
        // The submission key is "SUBMIT-" plus the match id, and the player id is the caller's own
        // seat in that match.
        call(Match.class, cb -> api.user().updateScore(user.getId(), match.getId(),
                match.getPlayerByUser(user).getId(), "SUBMIT-" + match.getId(), patch, cb));
    }

    @Test
    public void aClaimAsksForAgeEmailAndItsConfirmationThenTradesTheTicketzForThePrize() throws Exception {
        // One duel earns each of its two players 5 ticketz.
        User me = createUserAndLogIn();
        // The password is read before the second account is created, so the later login can bring
        // the first account back.
        String password = LanravoUserPreferences.instance(activity).getGeneratedPassword();
        Tournament duel = call(Tournament.class, cb -> api.api().getTournament("z-duel", cb));
        // Both scores finish the duel; per the note above each player earns 5 ticketz whatever the
        // score.
        play(me, duel, 100);
        play(createUserAndLogIn(), duel, 50);
        call(Object.class, cb -> api.login(me.getUsername(), password, cb));
        // Storing the refetched user puts its 5-ticketz balance into preferences, and the seen
        // flag keeps the tutorial dialogs from opening over the list.
        LanravoUserPreferences.instance(activity).updateUser(getUser());
        LanravoUserPreferences.instance(activity).setSeenTicketz(true);
        startHome();
        Fragment ticketz = menu(R.id.menu_ticketz);
        RecyclerView list = prizes(ticketz);

        // The first prize is reached through age capture, email capture and verification, then
        // refused with the not-enough-ticketz alert.
        list.getChildAt(0).performClick();
        idle();
        Fragment details = home.getSupportFragmentManager().findFragmentByTag("prize");
        click(details, R.id.skz_ticketz_confirm_btn);
        DialogFragment age = dialog();
        ((DatePicker) age.getView().findViewById(R.id.skz_capture_age_birth_date)).updateDate(1990, 0, 1);
        click(age, R.id.skz_capture_age_confirm);
        DialogFragment email = dialog();
        ((EditText) email.getDialog().findViewById(R.id.skz_capture_email_input)).setText("ann@example.com");
        email.getDialog().findViewById(R.id.skz_capture_email_save).performClick();
        await(() -> dialog() instanceof VerifyEmailDialog);
        confirm("ann@example.com");
        awaitPolling(() -> alert() != null);
        assertEquals(home.getString(R.string.skz_integration_not_enough_ticketz), alert());
        tapAlert(R.id.skz_error_button_cancel);

        // Closing the details gives the list back.
        click(details, R.id.skz_ticketz_details_close);
        // Once the details close, the overlay stops taking clicks, so taps reach the list rows
        // again.
        assertFalse(ticketz.getView().findViewById(R.id.skz_ticketz_detail_overlay).isClickable());
        // Scrolling binds the third row first; findViewHolderForAdapterPosition gives null for a
        // row not yet bound.
        list.scrollToPosition(2);
        idle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        // Age and email are already captured, so confirming this time goes straight to the trade.
        click(home.getSupportFragmentManager().findFragmentByTag("prize"), R.id.skz_ticketz_confirm_btn);
        // Five ticketz minus the 5-ticketz prize leaves 0, and the prize adds 0.05 to the cash
        // balance.
        await(() -> LanravoUserPreferences.instance(activity).getUser().getTicketzInfo().getBalance() == 0);
        assertTrue(GameServer.requests().contains("POST /v1/users/" + me.getId() + "/transactions"));
        assertEquals("5c cash", ((TextView) ticketz.getView().findViewById(R.id.skz_ticketz_claimed_prize_title)).getText().toString());
        assertEquals(0.05, getUser().getCashBalance(), 0.001);
        await(() -> "0".equals(((TextView) ticketz.getView().findViewById(R.id.skz_ticketz_balance)).getText().toString()));
    }
}
