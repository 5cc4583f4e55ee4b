/*
 * Drives HomeActivity under Robolectric through the HomeTestCase helpers and checks each job by
 * its visible effect: the requests GameServer records, the fragment shown on top, the events sent
 * to the React side, and the messages sent to UnityPlayer. Each test starts home itself, sometimes
 * with an intent extra. Effects that arrive asynchronously are waited for with await, idle or by
 * advancing the main looper, because server answers, fragment transactions and drawer animations
 * land on later frames.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.lanravo.HomeTestCase;
import com.lanravo.R;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.MyAccountFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.TicketzHomeFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity's own jobs: start, drawer, back, exit, tab navigation, debug menu, progress modal. */
public class HomeJobsTest extends HomeTestCase {

    @Test
    public void homeStartsWithItsServerCallsTheReactRootAndThePlayServicesCheck() {
        // USER_DID_LOGIN marks a fresh login. The test later checks that home acts on it (React
        // tutorials reset, push started) and then drops it from its intent.
        Intent login = new Intent().putExtra(HomeActivity.USER_DID_LOGIN, true);
        startHome(login);
        String me = "/v1/users/" + user.getId();
        // The startup calls finish asynchronously. Waiting for the matches request and both stored
        // settings gives one point after which the remaining startup requests can be checked in a
        // single snapshot.
        await(() -> GameServer.requests().contains("GET " + me + "/matches")
                && !LanravoPreferences.instance(home).getSettings().isEmpty()
                && LanravoPreferences.instance(home).getReplaySetting() != null);
        List<String> requests = GameServer.requests();
        // Passing requests.toString() as the message puts the whole request log in the failure
        // report.
        assertTrue(requests.toString(), requests.contains("GET /v1/settings/replay"));
        assertTrue(requests.contains("POST " + me + "/checkins"));
        assertTrue(requests.contains("GET /v1/settings"));

        // The React root is the first child of react_container. Its JS module name is the entry
        // point the React side registers.
        ReactRootView root = (ReactRootView) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
        assertEquals("LanravoSDK", root.getJSModuleName());
        assertNotNull(js());
        // The login resets the React side's tutorials, once.
        assertTrue(home.getSharedPreferences("REACT", 0).getBoolean("SKZFTUETabTutorialViewed", false));
        // The flag is consumed once handled, so a later resume reading the same intent does not
        // treat it as a new login.
        assertFalse(home.getIntent().hasExtra(HomeActivity.USER_DID_LOGIN));
        // No push choice was stored: push is taken as on and registration starts.
        assertTrue(LanravoPreferences.instance(home).getPushTokenState());
        assertNotNull(startedService(PushRegistrationService.class));
        // This device has no Play services: their error dialog shows.
        assertNotNull(home.getFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
    }

    @Test
    public void balanceExtrasOpenTicketzOrTheStoreTab() {
        // A tag_balance of "ticketz" opens the native Ticketz screen rather than a React tab.
        startHome(new Intent().putExtra("tag_balance", "ticketz"));
        assertTrue(screen() instanceof TicketzHomeFragment);
        // Coming back to home does not open Ticketz again.
        int entries = home.getSupportFragmentManager().getBackStackEntryCount();
        controller.pause().resume();
        screen();
        assertEquals(entries, home.getSupportFragmentManager().getBackStackEntryCount());

        // setIntent replaces the intent that the next resume reads. Any value other than
        // "ticketz", here "Cash", goes to React as switchToTab:STORE.
        home.setIntent(new Intent().putExtra("tag_balance", "Cash"));
        controller.pause().resume();
        assertTrue(events().contains("switchToTab:STORE"));
    }

    @Test
    public void theSideMenuOpensTheDrawerAndEachRowItsScreen() {
        startHome(null);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // The React side asking for the SideMenu destination opens the drawer from the end edge.
        js().gotoDestination("SideMenu", null, null);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        // rows and screens are parallel arrays: clicking rows[i] must put screens[i] on top.
        // Clicking them in turn shows that a row still opens its own screen while another native
        // screen is showing.
        int[] rows = {R.id.menu_profile, R.id.menu_account, R.id.menu_help, R.id.menu_ticketz,
                R.id.menu_trophies, R.id.menu_friends};
        Class<?>[] screens = {ProfileFragment.class, MyAccountFragment.class, HelpFragment.class,
                TicketzHomeFragment.class, TrophyHomeFragment.class, FriendsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            assertEquals(screens[i], screen().getClass());
        }
        // The drawer is closing after the row clicks, and its animation needs stepping again
        // before isDrawerOpen gives the final state.
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    /** The frames of the drawer's slide (no window draws here). */
    private static void slide(DrawerLayout drawer) {
        // Ten steps of 100 ms run one second of main-looper time. computeScroll is called by hand
        // each step, because without a draw pass nothing else moves the drawer's scroller.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    @Test
    public void exitInTheDrawerLeavesTheSdkForTheGame() {
        startHome(null);
        View exit = home.findViewById(R.id.menu_exit);
        // The exit row sits inside a parent container, and that parent must be visible for exit to
        // be offered at all.
        assertEquals(View.VISIBLE, ((View) exit.getParent()).getVisibility());

        exit.performClick();

        assertTrue(home.isFinishing());
        // UnityPlayer.sentMessages records what the SDK sends to the game. LanravoExited is how
        // the game learns that the SDK closed.
        assertTrue(UnityPlayer.sentMessages.contains("LanravoDelegate.LanravoExited()"));
    }

    @Test
    public void backClosesTheScreenThenLeavesTheSdkAtTheRoot() {
        startHome(null);
        home.findViewById(R.id.menu_help).performClick();
        assertTrue(screen() instanceof HelpFragment);

        // The first back press only pops the native Help screen, so nothing is on top and the
        // activity keeps running.
        home.onBackPressed();
        assertNull(screen());
        assertFalse(home.isFinishing());

        // At the root React gets the press; no JavaScript claims it, so the SDK is left.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertTrue(UnityPlayer.sentMessages.contains("LanravoDelegate.LanravoExited()"));
    }

    @Test
    public void navigatingHomeClosesNativeScreensAndSwitchesTheTab() {
        startHome(null);
        home.findViewById(R.id.menu_profile).performClick();
        home.findViewById(R.id.menu_help).performClick();
        assertTrue(screen() instanceof HelpFragment);

        // Two native screens are stacked here (Profile, then Help). A single navigateHomeToTab
        // call has to clear both, not just the top one.
        home.navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);

        assertNull(screen());
        assertTrue(events().contains("switchToTab:LEAGUES"));
    }

    @Test
    public void theVolumeKeySequenceOpensTheDebugMenu() {
        startHome(null);
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        int down = KeyEvent.KEYCODE_VOLUME_DOWN;
        // Eight full presses are sent, each as ACTION_DOWN plus ACTION_UP, in the order down, up,
        // up, down, down, up, down, up. This is one key short of the sequence.
        for (int key : new int[]{down, up, up, down, down, up, down, up}) {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertNull("the sequence is not complete yet", screen());
        // Only the release of the ninth key (volume down) is sent, which shows that the sequence
        // is matched on key releases.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, down));

        assertTrue(screen() instanceof DebugMenuFragment);
        String text = ((TextView) home.findViewById(R.id.debug_menu_text)).getText().toString();
        // The text is passed as the message so a failure shows what the debug menu printed. It
        // must carry the version string and the signed-in username.
        assertTrue(text, text.contains("3.0.4.12") && text.contains(user.getUsername()));
        // The result is discarded. The call is made before the button click so that the assertion
        // after the click is tied to the register press, not to home's own startup.
        startedService(PushRegistrationService.class);
        home.findViewById(R.id.debug_menu_register).performClick();
        assertNotNull(startedService(PushRegistrationService.class));
    }

    @Test
    public void theProgressModalCoversTheScreenUntilHidden() {
        startHome(null);
        home.showProgressModal();
        // showProgressModal commits the dialog fragment asynchronously, so the looper is idled
        // before looking the fragment up by its class-name tag.
        idle();
        String tag = ProgressModalDialog.class.getCanonicalName();
        DialogFragment modal = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        // A non-cancelable dialog cannot be dismissed by back or an outside tap; only
        // hideProgressModal removes it.
        assertFalse(modal.isCancelable());
        assertTrue(((ImageView) modal.getDialog().findViewById(R.id.loading_dots)).getDrawable() instanceof AnimationDrawable);

        home.hideProgressModal();
        // Removal is also committed asynchronously, hence the second idle.
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
