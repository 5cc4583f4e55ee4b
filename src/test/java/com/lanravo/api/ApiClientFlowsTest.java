/*
 * Exercises the app's API code end to end against GameServer on port 80: account creation and
 * login, a wrong password, token refresh, a two-player match settled through MatchManager, and a
 * 403 that opens the app-disabled screen. The private helpers at the end block on asynchronous
 * calls with call(...). For score submission they listen on the Otto bus until a MatchEvent
 * arrives. A login replaces the stored grant, so getUser() answers for whichever account logged in
 * last.
 */
package com.lanravo.api;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.LanravoError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's API code (ApiClient, ApiCommon, LanravoCallback, MatchManager) as the program joins it,
 * against the game server stand-in on port 80, with the app pointed at it by its server_url setting.
 */
public class ApiClientFlowsTest extends ServerTestCase {

    @Test
    public void createsAUserAndLogsIn() {
        User created = createUserAndLogIn();

        assertTrue(api.isLoggedIn());
        // createUserAndLogIn stores the password it generated, which later logins need.
        assertNotNull(LanravoUserPreferences.instance(activity).getGeneratedPassword());
        // The stored grant's token opens the user API for the new account.
        User me = getUser();
        assertEquals(created.getId(), me.getId());
        assertEquals(created.getUsername(), me.getUsername());
    }

    @Test
    public void aWrongPasswordShowsTheSignInErrorAndDropsTheGrant() {
        User created = createUserAndLogIn();
        SignInFragment.show(activity.getSupportFragmentManager());
        idle();
        Fragment signIn = activity.getSupportFragmentManager().findFragmentByTag("SignInFragment");
        View view = signIn.getView();
        ((EditText) view.findViewById(R.id.sign_in_username)).setText(created.getUsername());
        ((EditText) view.findViewById(R.id.sign_in_password)).setText("not-" + LanravoUserPreferences.instance(activity).getGeneratedPassword());
        View button = view.findViewById(R.id.sign_in);
        button.performClick();

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("sign_in_error_dialog") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("sign_in_error_dialog") instanceof SignInErrorDialog);
        // The token endpoint's 400 makes the stored grant unusable.
        assertNull(LanravoPreferences.instance(activity).getGrant());
        // The button is enabled again after the failure, so the player can try once more.
        assertTrue(button.isEnabled());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallGoesThrough() {
        User created = createUserAndLogIn();
        OAuthApi.Grant before = LanravoPreferences.instance(activity).getGrant();
        // After expireToken the server refuses that access token. The next user call is answered
        // with a refusal, the client refreshes the grant and repeats the call.
        GameServer.expireToken(before.accessToken);

        User me = getUser();

        assertEquals(created.getId(), me.getId());
        OAuthApi.Grant after = LanravoPreferences.instance(activity).getGrant();
        assertNotEquals(before.accessToken, after.accessToken);
        assertNotEquals(before.refreshToken, after.refreshToken);
        assertEquals(1, Collections.frequency(GameServer.requests(), "POST /v1/oauth/token refresh_token"));
        // Refused once with the old token, answered once with the new one.
        assertEquals(2, Collections.frequency(GameServer.requests(), "GET /v1/users/me"));
    }

    @Test
    public void aRefreshWithNoStoredGrantLeavesOtherThreadsFree() throws Exception {
        // No account is logged in, so there is no grant to refresh. The second refresh on another
        // thread must finish within 5 s, which shows the first call did not leave it blocked.
        api.refreshToken();
        Thread other = new Thread(api::refreshToken);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    public void aJoinTakesTheFeeAndTheScoresSettleTheMatch() {
        final User first = createUserAndLogIn();
        String firstPassword = LanravoUserPreferences.instance(activity).getGeneratedPassword();
        Tournament tournament = getTournament("z-duel");
        Match joined = join(first, tournament);
        assertEquals("PENDING", joined.getCategory());
        // Joining takes the fee at once. Example: a starting balance B leaves B minus the fee.
        assertEquals(first.getZBalance() - tournament.getZFee(), getUser().getZBalance());

        Match reported = submit(first, joined, new BigDecimal(120));
        assertEquals("PENDING", reported.getCategory());
        // Only one score is in, so the first player is finished but the match stays PENDING.
        assertTrue(reported.getPlayerByUser(first).isFinished());

        // A second player of the same tournament lands in the first one's open match.
        User second = createUserAndLogIn();
        Match sameMatch = join(second, tournament);
        // The second join gets the first player's open match id instead of a new match.
        assertEquals(joined.getId(), sameMatch.getId());
        Match settled = submit(second, sameMatch, new BigDecimal(80));

        // The second score settles the match: 120 beats 80, so the first player wins with position
        // 1 and the second gets position 2.
        assertEquals("COMPLETED", settled.getCategory());
        Player winner = settled.getPlayerByUser(first);
        Player loser = settled.getPlayerByUser(second);
        assertTrue(winner.isWinner());
        assertEquals(1, winner.getPosition());
        assertEquals(2, loser.getPosition());
        // The winner's prize is the first entry of the tournament's prizes.
        int prize = tournament.getPrizes().get(0).getZPrize();
        assertEquals(prize, winner.getZPrize());
        // The loser's balance only loses the fee; no prize is added.
        assertEquals(second.getZBalance() - tournament.getZFee(), getUser().getZBalance());

        // Logging back in as the first account makes getUser() read that account. Its balance is
        // start minus fee plus prize.
        login(first.getUsername(), firstPassword);
        assertEquals(first.getZBalance() - tournament.getZFee() + prize, getUser().getZBalance());
    }

    @Test
    public void aPermissionDeniedRequestShowsTheAppDisabledScreen() {
        createUserAndLogIn();
        // With the app disabled, the server answers user calls with 403 and an error named
        // PERMISSION_DENIED.
        GameServer.setAppDisabled(true);

        final AtomicReference<LanravoError> failure = new AtomicReference<>();
        api.user().getUser(new LanravoCallback<User>(activity) {
            @Override
            public void success(User result) {
            }

            @Override
            public void failure(LanravoError error) {
                failure.set(error);
            }
        });
        // The test waits until failure() has run. idle then commits the fragment transaction for
        // the app-disabled screen.
        await(failure);
        idle();

        assertEquals(403, failure.get().getResponse().getStatus());
        assertEquals("PERMISSION_DENIED", failure.get().getErrors()[0].name);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("appDisabledFragment")
                instanceof AppDisabledFragment);
    }

    // -----------------------------------------------------------------------------
    //
    //                          The app's calls, waited for
    //
    // -----------------------------------------------------------------------------

    private void login(String username, String password) {
        // Login's answer is not used, so it is awaited as a plain Object.
        call(Object.class, callback -> api.login(username, password, callback));
    }

    private Tournament getTournament(String id) {
        return call(Tournament.class, callback -> api.api().getTournament(id, callback));
    }

    /** As VersusFragment joins: a request id of its own, the device snapshot. */
    private Match join(User user, Tournament tournament) {
        // A fresh UUID per join serves as the request id. JoinMatch carries the activity-based
        // device snapshot together with the tournament.
        return call(Match.class, callback -> api.user().joinMatch(user.getId(), UUID.randomUUID().toString(),
                new UserApi.JoinMatch(activity, tournament), callback));
    }

    /** As PLOWActivity reports a score: MatchManager answers with a MatchEvent on the bus. */
    private Match submit(User user, Match match, BigDecimal score) {
        MatchListener listener = new MatchListener();
        // The listener is registered before submit so that a quick MatchEvent is not missed.
        // finally unregisters it even when the wait fails, so it does not stay on the shared bus.
        SingletonBus.INSTANCE.register(listener);
        try {
            new MatchManager(activity).submit(user, match, score);
            await(listener.event);
        } finally {
            SingletonBus.INSTANCE.unregister(listener);
        }
        // The event can arrive with no match when the score is refused, hence the check before
        // returning it.
        assertNotNull("the score was not accepted", listener.event.get().match);
        return listener.event.get().match;
    }

    public static class MatchListener {
        /**
         * The event is set on the bus delivery path and read by the waiting test, so it is held in
         * an AtomicReference.
         */
        final AtomicReference<MatchEvent> event = new AtomicReference<>();

        @Subscribe
        public void matchSubmitted(MatchEvent matchEvent) {
            event.set(matchEvent);
        }
    }
}
