/*
 * Checks the profile, shoutout, trophy and friends screens against accounts made by newUser, whose
 * array holds the user's id first and username second; the account made last is the one the app
 * shows as its own. Screens are opened from drawer rows or by navigating to a ProfileFragment for
 * an id. The tests then poll through content until the view shows the expected user or rows.
 * Assertions read view visibility and text, the request log kept by GameServer, and the stored
 * user's balance. The tall-screen qualifier lets a RecyclerView lay out all of a short list as
 * children, so rows can be read and clicked by index.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.ReactContext;
import com.lanravo.R;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Trophy;
import com.lanravo.server.GameServer;

import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UserUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, shoutouts, trophies and friends screens, opened from the drawer or a profile as the program does. */
@Config(qualifiers = "w360dp-h1200dp")
public class ProfileJobsTest extends LeaguesTestCase {

    @Test
    public void theDrawerOpensTheOwnProfileWhoseRowsLeadOn() {
        // Two accounts with three games each are made, and only the second, made last, is the
        // app's user whose profile the drawer opens.
        newUser(3);
        String[] me = newUser(3);
        startHome();
        drawer(R.id.menu_profile, ProfileFragment.class);
        View profile = profile(me[1]);

        // On the own profile the Ticketz layer shows and the report layer is hidden. After three
        // games the user has 0 wins and 1 of 4 trophies, and the vs-you comparison is hidden.
        assertEquals("No shoutout yet", text(profile, R.id.skz_profile_taunt_text));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ticketz_layer).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.report_layer).getVisibility());
        assertEquals("Practice league", text(profile, R.id.skz_profile_rank_header_title));
        assertEquals("1 of 4 trophies", text(profile, R.id.skz_profile_trophies_progress_text));
        assertEquals("0", text(profile, R.id.skz_profile_wins));
        assertEquals(View.GONE, profile.findViewById(R.id.skz_profile_view_vs_you_btn).getVisibility());

        profile.findViewById(R.id.skz_profile_username_edit).performClick();
        await(() -> content() instanceof PickAvatarFragment);
        home.onBackPressed();
        // Going back rebuilds the profile view, so it is looked up again through profile before
        // each further click.
        profile(me[1]).findViewById(R.id.skz_profile_view_trophies_btn).performClick();
        // The trophies screen counts as ready only once all four trophy names are bound.
        await(() -> content() instanceof TrophyHomeFragment && content().getView() != null
                && texts(content().getView(), R.id.skz_trophy_name).size() == 4);
        home.onBackPressed();

        // The rank leads to the Leagues tab, which the JavaScript shows.
        profile(me[1]).findViewById(R.id.skz_profile_view_leaderboards_btn).performClick();
        idle();
        // The leaderboards row leaves the native profile, and its last JavaScript call is
        // switchToTab with LEAGUES.
        assertFalse(content() instanceof ProfileFragment);
        List<ReactContext.JSCall> calls = home.getReactInstanceManager().getCurrentReactContext().getJSCalls();
        assertEquals(Arrays.asList("switchToTab", "LEAGUES"), calls.get(calls.size() - 1).args);
    }

    @Test
    public void theOwnProfileStaysOwnAfterARename() {
        String[] me = newUser(0);
        startHome();
        drawer(R.id.menu_profile, ProfileFragment.class);
        profile(me[1]).findViewById(R.id.skz_profile_username_edit).performClick();
        await(() -> content() instanceof PickAvatarFragment && content().getView() != null);
        ((EditText) content().getView().findViewById(R.id.skz_username)).setText("ann_w");
        content().getView().findViewById(R.id.skz_btn_next).performClick();
        // The profile is fetched once when it opens and again after the new name is saved. Waiting
        // for the second fetch and for the progress dialog to close makes the renamed view the one
        // that gets checked.
        String load = "GET /v1/users/" + me[0] + "/profile";
        await(() -> Collections.frequency(GameServer.requests(), load) == 2
                && home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()) == null);
        View profile = profile("ann_w");
        // After the rename the screen still treats the user as its owner: the Ticketz layer shows
        // and the report layer does not.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ticketz_layer).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.report_layer).getVisibility());
    }

    @Test
    public void anotherPlayersProfileComparesRecordsAndAsksForAnAccountBeforeAReport() {
        String[] other = newUser(3);
        newUser(3);
        startHome();
        // Another user's profile is opened directly by id instead of through the drawer.
        home.navigateTo(ProfileFragment.newInstance(other[0]));
        View profile = profile(other[1]);

        // For someone else the Ticketz layer and the name edit are hidden, and the first account
        // made shows 3 wins.
        assertEquals(View.GONE, profile.findViewById(R.id.ticketz_layer).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.skz_profile_username_edit).getVisibility());
        assertEquals("3", text(profile, R.id.skz_profile_wins));
        // The vs-you button switches the record block to its head-to-head title.
        profile.findViewById(R.id.skz_profile_view_vs_you_btn).performClick();
        assertEquals("Vs you", text(profile, R.id.skz_profile_record_title));

        profile.findViewById(R.id.skz_profile_report_player).performClick();
        idle();
        // The account dialog is not looked up by tag, so every fragment is checked for an
        // AccountRequiredDialog that is added.
        boolean asked = false;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            asked |= f instanceof AccountRequiredDialog && f.isAdded();
        }
        assertTrue(asked);
    }

    @Test
    public void anotherPlayersTrophiesMarkTheOnesClaimedByBoth() {
        String[] other = newUser(3);
        String[] me = newUser(3);
        // Trophies are claimed through the API for whichever account is logged in. The test
        // therefore logs in as each owner before that owner's claims and returns to me before home
        // starts. Both accounts then hold First Game, and only the other holds First Win.
        claim(me, "first-game");
        logIn(other);
        claim(other, "first-game");
        claim(other, "first-win");
        logIn(me);
        startHome();
        home.navigateTo(ProfileFragment.newInstance(other[0]));
        profile(other[1]).findViewById(R.id.skz_profile_view_trophies_btn).performClick();

        // The other user's trophies open as a GeneralTrophiesFragment under the tag trophies,
        // listing only the two trophies they claimed.
        Fragment trophies = shown("trophies");
        assertTrue(trophies instanceof GeneralTrophiesFragment);
        RecyclerView list = trophies.getView().findViewById(R.id.skz_trophy_recyclerview);
        await(() -> texts(list, R.id.skz_trophy_name).size() == 2);
        await(() -> text(trophies.getView(), R.id.skz_trophies_other_user_name).equals(other[1]));
        assertEquals(Arrays.asList("First Game", "First Win"), texts(list, R.id.skz_trophy_name));
        // The shared First Game row shows the common-trophy mark. First Win is held only by the
        // other user, so its mark is INVISIBLE, which keeps its space in the row.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.common_trophy_group).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.common_trophy_group).getVisibility());
    }

    @Test
    public void shoutoutsAreRefusedForWantOfZBoughtAndActivated() {
        // Six games leave 500 − 6 × 50 = 200 Z, using the same start balance and per-game cost
        // that the trophy test's final balance assumes.
        String[] me = newUser(6);
        startHome();
        // The stored user is refreshed from the server before the balance is awaited.
        UserUtils.updateUser(home);
        await(() -> LanravoUserPreferences.instance(home).getUser().getZBalance() == 200);
        drawer(R.id.menu_profile, ProfileFragment.class);
        View profile = profile(me[1]);
        profile.findViewById(R.id.skz_profile_taunt_bar).performClick();
        await(() -> content() instanceof ShoutoutsFragment && content().getView() != null);
        RecyclerView list = content().getView().findViewById(R.id.shoutout_list);
        await(() -> texts(list, R.id.skz_shoutout_text).size() == 3);

        // 200 Z left after six games: not enough for the 250 Z one.
        row(list, "Rematch? Any time.").performClick();
        idle();
        // Tapping a shoutout that costs more than the balance gets a refusal, shown as a
        // GeneralAlertDialog.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) instanceof GeneralAlertDialog);

        // The affordable shoutout asks for a purchase, and accepting it buys and collects it.
        row(list, "I see every tile.").performClick();
        idle();
        DialogFragment purchase = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("shoutout_purchase_dialog");
        ((android.app.AlertDialog) purchase.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once bought, the shoutout becomes the active taunt and moves to the top of the list.
        await(() -> text(content().getView(), R.id.skz_shoutout_collected).equals("1 of 3 collected"));
        assertEquals("I see every tile.", text(content().getView(), R.id.skz_shoutout_taunt_text));
        assertEquals(Arrays.asList("I see every tile.", "Good game!", "Rematch? Any time."), texts(list, R.id.skz_shoutout_text));

        // Tapping a shoutout that is already owned activates it with a PATCH and does not buy it
        // again: the purchase POST appears only once.
        row(list, "I see every tile.").performClick();
        await(() -> GameServer.requests().contains("PATCH /v1/users/" + me[0] + "/shoutouts/tiles"));
        assertEquals(1, Collections.frequency(GameServer.requests(), "POST /v1/users/" + me[0] + "/shoutouts/tiles/purchase"));
    }

    @Test
    public void theTrophyTutorialClaimsTheAwardedPrizeAndTheFiltersSplitTheList() {
        newUser(3);
        String[] me = newUser(3);
        startHome();
        Fragment trophies = drawer(R.id.menu_trophies, TrophyHomeFragment.class);
        RecyclerView list = trophies.getView().findViewById(R.id.skz_trophy_recyclerview);
        // With three games played, First Game is listed first and 1 of 4 trophies is complete.
        await(() -> texts(list, R.id.skz_trophy_name).size() == 4);
        assertEquals("First Game", texts(list, R.id.skz_trophy_name).get(0));
        assertEquals("1/4", text(trophies.getView(), R.id.skz_trophy_progress_lbl));

        // A trophy still in progress has nothing to claim.
        list.getChildAt(1).findViewById(R.id.skz_trophy_gift_image).performClick();
        // The gift on a trophy that is still in progress shows the tutorial dialog, and the
        // tutorial's button goes on to the claim dialog showing 50.
        DialogFragment tutorial = shown("tutorial");
        tutorial.getView().findViewById(R.id.skz_trophy_tutorial_button).performClick();

        DialogFragment claimed = shown("claimed");
        assertEquals("50", text(claimed.getView(), R.id.skz_trophy_claimed_cash));
        claimed.getView().findViewById(R.id.skz_trophy_claim).performClick();
        // After the claim, the default list keeps the three unfinished trophies, and the completed
        // filter shows only First Game.
        idle();
        assertEquals(Arrays.asList("Regular", "First Win", "Hot Streak"), texts(list, R.id.skz_trophy_name));
        trophies.getView().findViewById(R.id.skz_trophy_completed_btn).performClick();
        idle();
        assertEquals(Collections.singletonList("First Game"), texts(list, R.id.skz_trophy_name));
        // Exactly one trophy PATCH was made, and the balance works out to 500 − 3 × 50 + 50 = 400
        // Z.
        assertEquals(Collections.singletonList("PATCH /v1/users/" + me[0] + "/trophies/first-game"), patches());
        assertEquals(500 - 3 * 50 + 50, getUser().getZBalance());
    }

    @Test
    public void trophiesLeftBeforeTheyCameOrRestoredInANewProcessStillShow() {
        newUser(3);
        String[] me = newUser(3);
        startHome();
        // A one-element array lets the lambda hand the saved state back out.
        FragmentManager manager = home.getSupportFragmentManager();
        Fragment.SavedState[] early = new Fragment.SavedState[1];
        leaveBeforeTheAnswer(home, () -> {
            TrophyHomeFragment trophies = new TrophyHomeFragment();
            home.navigateTo(trophies);
            // executePendingTransactions attaches the fragment at once, so its state can be saved
            // before the trophy list arrives.
            manager.executePendingTransactions();
            early[0] = manager.saveFragmentInstanceState(trophies);
        }, "GET /v1/users/" + me[0] + "/trophies");

        // Saved before its list came, the screen asks for the list again.
        TrophyHomeFragment restored = restoredTrophies(early[0]);
        // Saved with the list and read back in a new process, it shows the same list.
        Parcel parcel = Parcel.obtain();
        // Writing the state into a Parcel and rewinding to position 0 before reading it back
        // copies the state the way a new process would receive it.
        parcel.writeParcelable(manager.saveFragmentInstanceState(restored), 0);
        parcel.setDataPosition(0);
        restoredTrophies(parcel.readParcelable(Fragment.SavedState.class.getClassLoader()));
    }

    /**
     * Shows a new trophy screen built from the given saved state and waits until four trophy names
     * are bound, whether they came from the state or from a new request.
     */
    private TrophyHomeFragment restoredTrophies(Fragment.SavedState state) {
        TrophyHomeFragment trophies = new TrophyHomeFragment();
        trophies.setInitialSavedState(state);
        home.navigateTo(trophies);
        await(() -> trophies.getView() != null && texts(trophies.getView(), R.id.skz_trophy_name).size() == 4);
        return trophies;
    }

    @Test
    public void friendsShowTheRewardAndInviteThroughTheShareSheet() {
        String[] me = newUser(0);
        startHome();
        // The friends screen is first left before its invitation answer arrives; the drawer then
        // opens it again for the checks.
        leaveBeforeTheAnswer(home, () -> home.navigateTo(new FriendsFragment()), "GET /v1/users/" + me[0] + "/friend_invitation");
        View friends = drawer(R.id.menu_friends, FriendsFragment.class).getView();
        // The reward text stays empty until the invitation answer is shown.
        await(() -> text(friends, R.id.rewardValue).length() > 0);
        assertEquals("$5.00", text(friends, R.id.rewardValue));

        // Invite starts a chooser whose wrapped intent is a send carrying FRIEND followed by the
        // user's id.
        friends.findViewById(R.id.inviteButton).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("FRIEND" + me[0]));
    }

    @Test
    public void withoutANetworkTheProfileOffersARetry() {
        String[] me = newUser(0);
        startHome();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved and then cleared. Opening the profile therefore shows the
        // retry alert without making any profile request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        drawer(R.id.menu_profile, ProfileFragment.class);
        idle();
        GeneralAlertDialog alert = (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        assertFalse(GameServer.requests().contains("GET /v1/users/" + me[0] + "/profile"));

        // Back on line, the retry loads the profile.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        alert.getDialog().findViewById(R.id.skz_error_button_retry).performClick();
        profile(me[1]);
    }

    /**
     * Claims the trophy with the given id through the API, for the account that is logged in now.
     */
    private void claim(String[] user, String trophy) {
        call(Trophy.class, callback -> api.user().claimTrophy(user[0], trophy, Trophy.createClaimTrophy(), callback));
    }

    /**
     * Collects the trophy PATCH requests from GameServer's request log, in the order they were
     * made.
     */
    private List<String> patches() {
        List<String> found = new java.util.ArrayList<>();
        for (String request : GameServer.requests()) {
            if (request.startsWith("PATCH /v1/users/") && request.contains("/trophies/")) {
                found.add(request);
            }
        }
        return found;
    }

    /** The profile screen, once it shows the user. */
    private View profile(String username) {
        // Polled, because the content fragment changes and the name is filled only after the
        // profile answer arrives.
        await(() -> content() instanceof ProfileFragment && content().getView() != null
                && text(content().getView(), R.id.skz_profile_username).equals(username));
        return content().getView();
    }

    private Fragment content() {
        // Returns the fragment now in the content container, which is null if nothing has been
        // placed there.
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    /** Taps the drawer row; the screen it opens, once its view is there. */
    private Fragment drawer(int row, Class<? extends Fragment> screen) {
        home.findViewById(row).performClick();
        // The type is checked as well, because until the transaction runs the previous screen is
        // still the content.
        await(() -> screen.isInstance(content()) && content().getView() != null);
        return content();
    }

    /**
     * Only laid-out children are searched. The clickable item inside the matching row is returned,
     * and the AssertionError names the text that was missing.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.skz_shoutout_text).contains(text)) {
                return list.getChildAt(i).findViewById(R.id.skz_shoutout_item);
            }
        }
        throw new AssertionError("no row " + text);
    }
}
