/*
 * Push messages are driven from a delivered message through the listener service into the routing
 * service, and the test checks what the routing does in each app state. A resumed home screen gets
 * a banner. With no activity showing, a system notification is posted. With another activity in
 * front, the message is stored until home resumes. Pushes for other games are dropped and other
 * senders' pushes are rebroadcast. Token refreshes register with the fake server, and a
 * game-supplied token replaces the old one. home, controller, activity and user are fields
 * inherited from HomeTestCase.
 */
package com.lanravo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.lanravo.HomeTestCase;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: GCM message → PushListenerService → PushRoutingService → banner, notification or stored; registration. */
public class PushJobsTest extends HomeTestCase {

    /** GCM delivers a message with this data to the app's listener service. */
    private static void deliver(String... data) {
        // data is read as consecutive key/value pairs, so deliver("a", "1", "b", "2") puts extras
        // a=1 and b=2; an odd count throws at data[i + 1].
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender-id");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // Only onCreate and onStartCommand are driven here. The listener's result is read back
        // later as the service start it asked for, through startedService, or as a broadcast.
        Robolectric.buildService(PushListenerService.class, message).create().startCommand(0, 1);
    }

    /** Runs a started IntentService to its end. */
    private static void run(Class<? extends android.app.IntentService> type, Intent intent) {
        // The services run here are always IntentService subclasses, whose work runs off the
        // calling thread.
        ServiceController<? extends android.app.IntentService> service = Robolectric.buildService(type, intent).create();
        service.startCommand(0, 1);
        // An IntentService stops itself once its queue is empty, so waiting for that flag means
        // the routing or registration work is done before any assertion.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private Fragment banner() {
        // Pending main-looper tasks run first, so a banner fragment added or removed by a
        // transaction is committed before the lookup; an empty container gives null.
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.notification_container);
    }

    @Test
    public void aPushOnTheHomeScreenShowsABannerThatOpensItsTab() {
        startHome(null);
        // The sender is lanravo-push and the gameId is the one this app keeps; a push with another
        // gameId starts no routing (see the sender test).
        deliver("sender", "lanravo-push", "gameId", "mahjong-tournament", "action", "LB", "message", "League over", "id", "7");
        // startedService gives the intent the listener used to start the routing service, and run
        // executes it.
        run(PushRoutingService.class, startedService(PushRoutingService.class));
        // The banner is added after the routing service finishes, so this polls until it appears.
        await(() -> banner() instanceof InAppNotification);

        // A message alone becomes the title, over the type's default text.
        assertEquals("League over", ((TextView) home.findViewById(R.id.skz_notification_title)).getText().toString());
        assertEquals(home.getString(R.string.skz_notification_leaderboard_message),
                ((TextView) home.findViewById(R.id.skz_notification_message)).getText().toString());
        // One click must both remove the banner and ask the home screen for the LEAGUES tab, which
        // is recorded in events() under the LB action.
        home.findViewById(R.id.skz_notification_root).performClick();
        assertNull(banner());
        assertTrue(events().contains("switchToTab:LEAGUES"));
    }

    @Test
    public void withNoScreenShowingAPushBecomesANotificationThatOpensHomeOnItsScreen() {
        // Home is never started here, so no activity is showing. The user login and the saved
        // token state match the sender test's setup.
        user = createUserAndLogIn();
        LanravoPreferences.instance(activity).savePushTokenState(true);
        deliver("sender", "lanravo-push", "gameId", "mahjong-tournament", "action", "trophyEarned",
                "title", "Gold!", "message", "You earned a trophy", "trophyId", "t1");
        run(PushRoutingService.class, startedService(PushRoutingService.class));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification and throws if none was posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Gold!", shadowOf(notification).getContentTitle().toString());
        // The saved intent is the one the notification would launch; starting home with it must
        // open the trophy screen for a trophyEarned push.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();

        startHome(open);
        assertTrue(screen() instanceof TrophyHomeFragment);
    }

    @Test
    public void onAnotherScreenAPushIsKeptForTheNextHomeResume() {
        startHome(null);
        // Home is paused and a plain FragmentActivity is brought up in front, so another screen is
        // showing when the push arrives.
        controller.pause();
        Robolectric.buildActivity(FragmentActivity.class).setup();
        PushMessage push = new PushMessage(PushMessage.Type.CHALLENGE);
        push.title = "A rematch for you";
        // The PushMessage goes straight to the routing service under EXTRA_PUSH_MSG, without
        // passing through the listener.
        run(PushRoutingService.class, new Intent().putExtra(PushRoutingService.EXTRA_PUSH_MSG, push));
        assertNull(banner());

        // Resuming home must show the stored message's title in the banner.
        controller.resume();
        assertEquals("A rematch for you", ((TextView) home.findViewById(R.id.skz_notification_title)).getText().toString());
    }

    @Test
    public void otherSendersPushesGoToTheGameAndOtherGamesPushesAreDropped() {
        user = createUserAndLogIn();
        LanravoPreferences.instance(activity).savePushTokenState(true);

        deliver("sender", "lanravo-push", "gameId", "another-game", "action", "LB", "title", "Not ours");
        // A lanravo-push for another game starts no routing service.
        assertNull(startedService(PushRoutingService.class));

        deliver("sender", "game-backend", "level", "3");
        // get(0) is this push's broadcast, which also shows the dropped push before it sent none.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.lanravo.sdk.PUSH_MESSAGE", broadcast.getAction());
        // Extras other than the sender are kept on the broadcast, here level=3.
        assertEquals("3", broadcast.getStringExtra("level"));
    }

    @Test
    public void aTokenRefreshRegistersTheTokenAndANewTokenReplacesIt() {
        user = createUserAndLogIn();
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        // This is the fake server's push-token path for this user; the POST and the DELETE are
        // matched against it.
        String tokens = "/v1/users/" + user.getId() + "/push_tokens";
        // The flag is static, so the finally block resets it even if a step throws; otherwise it
        // would carry into later tests.
        InstanceID.serviceAvailable = true;
        try {
            // The token refresh intent makes the ID listener start the registration service, which
            // is then run to its end.
            Robolectric.buildService(PushIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                    .create().startCommand(0, 1);
            run(PushRegistrationService.class, startedService(PushRegistrationService.class));
        } finally {
            InstanceID.serviceAvailable = false;
        }
        // The first token must be stored with the id the server gave it.
        PushToken first = prefs.getPushToken();
        assertNotNull(first.id);
        assertTrue(GameServer.requests().contains("POST " + tokens));

        // A token supplied by the game replaces the stored one: the registration service runs
        // again and deletes the old id on the server.
        Lanravo.registerPushToken(activity, "token-from-the-game");
        run(PushRegistrationService.class, startedService(PushRegistrationService.class));
        // The DELETE can come after the service stops, so this polls the request log.
        await(() -> GameServer.requests().contains("DELETE " + tokens + "/" + first.id));
        assertEquals("token-from-the-game", prefs.getPushToken().token);
        assertNotNull(prefs.getPushToken().id);
    }
}
