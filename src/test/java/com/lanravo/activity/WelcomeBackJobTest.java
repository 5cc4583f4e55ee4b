/*
 * Plays two finished turns of the same duel tournament through the API, one from each of two newly
 * created accounts, then builds HomeActivity. It expects the welcome-back summary of the completed
 * match for the account signed in last. The summary's figures come from the server, so the test
 * waits for the fragment instead of checking right after setup.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanravo.HomeTestCase;
import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.WelcomeBackFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.util.UUID;

/** The welcome-back summary of the matches completed since the player last came by. */
public class WelcomeBackJobTest extends HomeTestCase {

    /** Plays a turn of the tournament as the signed-in user: join, then the finished score. */
    private void playTurn(final String tournamentId, final BigDecimal score) {
        // The user comes from stored preferences, so each turn is played by whichever account
        // createUserAndLogIn signed in most recently.
        final User me = LanravoUserPreferences.instance(activity).getUser();
        final Tournament tournament = call(Tournament.class, cb -> api.api().getTournament(tournamentId, cb));
        // Each request carries a fresh random UUID as its request id, as the app does per join or
        // score.
        final Match match = call(Match.class, cb -> api.user().joinMatch(me.getId(), UUID.randomUUID().toString(),
                new UserApi.JoinMatch(activity, tournament), cb));
        final UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = score;
        call(Match.class, cb -> api.user().updateScore(me.getId(), match.getId(),
                match.getPlayerByUser(me).getId(), UUID.randomUUID().toString(), patch, cb));
    }

    @Test
    public void homeSumsUpTheMatchesCompletedMeanwhileAndItsButtonGoesHome() {
        createUserAndLogIn();
        // Two accounts score 100 and 200 in z-duel. The second account is the one signed in when
        // home starts.
        playTurn("z-duel", new BigDecimal(100));
        createUserAndLogIn();
        playTurn("z-duel", new BigDecimal(200));

        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The summary is built from a server answer, so the test waits until WelcomeBackFragment
        // is on top.
        await(() -> screen() instanceof WelcomeBackFragment);
        View summary = screen().getView();
        assertEquals("z90", ((TextView) summary.findViewById(R.id.cash)).getText().toString());
        // Both turns make up a single completed match, so the adapter holds exactly one row.
        assertEquals(1, ((RecyclerView) summary.findViewById(R.id.matches)).getAdapter().getItemCount());

        summary.findViewById(R.id.button).performClick();
        // The summary's button takes the player on to home, so the summary is no longer on top.
        assertFalse(screen() instanceof WelcomeBackFragment);
    }
}
