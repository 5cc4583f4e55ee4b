/*
 * Drives the SDK's static entry points from a Robolectric UnityPlayerActivity and checks what each
 * call starts or sends: launch, the match calls, the shared random numbers, heartbeats and push
 * registration. Each test gets the per-test server and fresh singletons from ServerTestCase, logs
 * in through its helpers where it needs a user, and then uses play to join a tournament and
 * install the match as the current one. Match state lives in statics, so endMatch resets it after
 * every test; otherwise one test's match would leak into the next. Results screens are read from
 * the intents the game activity started for a result, using nextResults.
 */
package com.lanravo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.bratatia.coeus.mahjongtournament.UnityPlayerActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ReplayUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The game's calls into the SDK, from its own activity. */
public class LanravoTest extends ServerTestCase {
    private final ActivityController<UnityPlayerActivity> gameRun = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    /**
     * Every Lanravo call in these tests receives this activity. Checks on started activities
     * therefore read its shadow, not the host activity's.
     */
    private final Activity game = gameRun.get();

    /** The match state the calls keep in statics, cleared as reportScore/abortMatch clear it. */
    @After
    public void endMatch() throws Exception {
        // A test may end with a match still current, as the random-number test does, so the
        // context is cleared here and not left to the next test.
        LanravoContext.clearCurrentMatch();
        // If this flag were left true, the next test's match would already count as started.
        Lanravo.calledStartMatch = false;
        // The private static field is set through reflection so that no heartbeat state from an
        // earlier test is reused. The heartbeat test counts exactly one request and depends on
        // this.
        Field heartbeat = Lanravo.class.getDeclaredField("heartbeatPreferences");
        heartbeat.setAccessible(true);
        heartbeat.set(null, null);
    }

    /** Joins the tournament and makes the match the current one, as VersusFragment does. */
    private Match play(final String tournamentId) {
        // call fails the test if the server refuses, so an unknown tournament id stops the test
        // here.
        final Tournament tournament = call(Tournament.class, cb -> api.api().getTournament(tournamentId, cb));
        // Needs a user logged in by createUserAndLogIn; every caller logs one in before calling
        // play.
        final User me = LanravoUserPreferences.instance(activity).getUser();
        // A new random UUID is sent on each join. Two users joining z-duel in turn end up in the
        // same match, as the random-number test asserts.
        Match match = call(Match.class, cb -> api.user().joinMatch(me.getId(), UUID.randomUUID().toString(),
                new UserApi.JoinMatch(activity, tournament), cb));
        // The Lanravo calls read the match from this static context; isMatchInProgress and
        // getMatchRules report what is set here.
        LanravoContext.setCurrentMatch(tournament, match);
        return match;
    }

    private Intent nextResults() {
        // Runs the main looper first, because the call queues the work that starts the results
        // screen rather than starting it at once.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PLOWActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Lanravo.START_LANRAVO_CODE, started.requestCode);
        return started.intent;
    }

    @Test
    public void launchFromTheGameOpensTheWelcomeScreenOnAFirstLaunch() {
        // This test logs no user in, so launch opens the welcome screen.
        Lanravo.launch(game);
        idle();

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Lanravo.START_LANRAVO_CODE, started.requestCode);
    }

    @Test
    public void aRootedDeviceInProductionShowsTheNoticeAndGoesNoFurther() {
        // Replaces the localhost URL that ServerTestCase set. Together with the test-keys build
        // tags below, this makes launch treat the device as rooted.
        new LanravoPreferences(activity).setServerUrl(LanravoPreferences.LANRAVO_PRODUCTION_URL);
        ShadowBuild.setTags("test-keys");
        Lanravo.launch(game);
        idle();

        assertEquals(RootedDeviceDetected.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // Nothing else was started after the notice, not even the welcome screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aConfigurationErrorIsListedAndOkGoesBackToTheGame() throws Exception {
        // Deletes the lanravo_orientation meta-data from the game's package info. The welcome
        // screen then reports that key as a configuration error.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData.remove("lanravo_orientation");
        // Cleared so that only messages sent during this launch are checked.
        UnityPlayer.sentMessages.clear();

        Lanravo.launch(game);
        idle();
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        // Robolectric does not run the activities that launch started, so the welcome screen is
        // built here from the intent launch sent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("lanravo_orientation"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(welcome.isFinishing());
        // OK finishes the welcome screen and tells the game, through UnityPlayer, that the SDK has
        // exited.
        assertTrue(UnityPlayer.sentMessages.contains("LanravoDelegate.LanravoExited()"));
    }

    @Test
    public void theMatchCallsReadTheJoinedMatchAndScoreOrAbortOpenTheResults() {
        createUserAndLogIn();
        assertFalse(Lanravo.isMatchInProgress());
        // z-duel's tournament on the server sets these rules: two players and a three-minute time
        // limit.
        Match first = play("z-duel");
        assertTrue(Lanravo.isMatchInProgress());
        Map<String, String> rules = new HashMap<>();
        rules.put("Players", "2");
        rules.put("Time limit", "3 minutes");
        assertEquals(rules, Lanravo.getMatchRules());

        Lanravo.startMatch(game);
        // The BigDecimal's scale is kept: 1234.50 arrives in the extra as "1234.50", not as
        // 1234.5.
        Lanravo.reportScore(game, new BigDecimal("1234.50"));
        Intent results = nextResults();
        // plow_type takes one value for a reported score (123) and another for an abort (321).
        assertEquals(123, results.getIntExtra("plow_type", 0));
        assertEquals("1234.50", results.getStringExtra("score"));
        assertEquals(first.getId(), ((Match) results.getParcelableExtra("plow_match")).getId());
        assertTrue(results.getBooleanExtra("plow_start_match", false));
        // reportScore also ends the match in the context.
        assertFalse(Lanravo.isMatchInProgress());

        // The next match is aborted before the game called startMatch.
        Match second = play("z-duel");
        Lanravo.abortMatch(game);
        results = nextResults();
        assertEquals(321, results.getIntExtra("plow_type", 0));
        assertEquals(second.getId(), ((Match) results.getParcelableExtra("plow_match")).getId());
        // False: the game did not call startMatch for this match, so the flag set for the first
        // match does not carry over.
        assertFalse(results.getBooleanExtra("plow_start_match", true));
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void startMatchStreamsTheGameScreenOfARecordedMatchOnceTheGameResumes() throws Exception {
        User me = createUserAndLogIn();
        // The replay settings as HomeActivity stores them: RTSP to localhost:1935, application "replays".
        LanravoPreferences.instance(activity).updateReplaySettings(call(ReplaySettings.class, cb -> api.api().getReplaySettings(cb)));
        try (ServerSocket rtsp = new ServerSocket(1935, 1, InetAddress.getByName("127.0.0.1"))) {
            // Bounds accept at 20 seconds. A stream that never starts throws a
            // SocketTimeoutException instead of hanging the test.
            rtsp.setSoTimeout(20000);
            Match match = play("weekend-open");
            Lanravo.startMatch(game);
            // Another screen of the app resumes first; the stream waits for the game's own resume.
            Robolectric.buildActivity(FragmentActivity.class).setup();
            // This pause and resume of the game activity is the resume that startMatch waits for.
            // The FragmentActivity set up just before it must not start the stream.
            gameRun.pause().resume();
            try (Socket stream = rtsp.accept()) {
                String request = new BufferedReader(new InputStreamReader(stream.getInputStream())).readLine();
                // The first RTSP line is an OPTIONS request for the replays application, with a
                // path ending in this user's player id in the match.
                assertEquals("OPTIONS rtsp://localhost:1935/replays/" + match.getPlayerByUser(me).getId() + " RTSP/1.0", request);
            }
        } finally {
            // Runs even when an assertion fails, so the stream does not outlive the test.
            ReplayUtil.stopReplay();
        }
    }

    @Test
    public void bothPlayersOfAMatchDrawTheSameRandomNumbers() {
        createUserAndLogIn();
        Match mine = play("z-duel");
        // Two draws from the first user's side, kept to compare with the other player's.
        long[] drawn = {Lanravo.getRandom().nextLong(), Lanravo.getRandom().nextLong()};

        // A second login stores a new user. Joining z-duel then puts that user into the first
        // user's match.
        createUserAndLogIn();
        Match theirs = play("z-duel");
        assertEquals(mine.getId(), theirs.getId());
        // Same match, same first two values, even though a different user drew them.
        assertArrayEquals(drawn, new long[]{Lanravo.getRandom().nextLong(), Lanravo.getRandom().nextLong()});
    }

    /** Requests the server saw whose "METHOD /path" ends so. */
    private static int served(String end) {
        // A suffix match over every request the server has logged, so "/heartbeats" counts every
        // request whose path ends that way.
        int n = 0;
        for (String request : GameServer.requests()) {
            n += request.endsWith(end) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void scoreUpdatesSendAHeartbeatForCashMatchesAtMostOncePerInterval() {
        createUserAndLogIn();
        // The settings as HomeActivity stores them: heartbeats for cash matches, every 5 seconds.
        LanravoPreferences.instance(activity).updateSettings(call(SettingCell[].class, cb -> api.api().getSettings(cb)));

        // The later check finds exactly one heartbeat and expects it on weekend-open's match. So
        // this score update, in z-duel's match, is expected to send none.
        play("z-duel");
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(10));
        Lanravo.abortMatch(game);

        Match event = play("weekend-open");
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(20));
        // Sent right after the previous update, inside the 5-second interval, so it adds no
        // heartbeat.
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(30));
        await(() -> served("/heartbeats") > 0);
        // One more round trip to the server, so a second heartbeat sent earlier would have been
        // logged before the count.
        getUser();
        assertEquals(1, served("/heartbeats"));
        // The heartbeat's path names this match and one of its players.
        assertTrue(GameServer.requests().toString().contains("/matches/" + event.getId() + "/players/"));
    }

    private void registerPushToken(String token) {
        // This call only starts PushRegistrationService; the lines below run the service to carry
        // out the registration.
        Lanravo.registerPushToken(activity, token);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PushRegistrationService.class.getName(), service.getComponent().getClassName());
        // Runs the service's intent handling synchronously on the test thread.
        Robolectric.buildIntentService(PushRegistrationService.class, service).create().handleIntent();
    }

    @Test
    public void aPushTokenIsRegisteredWithTheServerOnce() {
        createUserAndLogIn();
        registerPushToken("token-1");
        // The stored token gets an id once the server has accepted it.
        assertNotNull(LanravoPreferences.instance(activity).getPushToken().id);
        // The same token again: already registered, no new request (PushJobsTest: a new token).
        registerPushToken("token-1");
        // Only the first registration reached the server.
        assertEquals(1, served("/push_tokens"));
    }
}
