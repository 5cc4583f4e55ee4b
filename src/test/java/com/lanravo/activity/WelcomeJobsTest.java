/*
 * Builds WelcomeActivity with Robolectric and follows the first-launch paths: FTUE next creating
 * an account, the avatar picker leading to a practice match, the sign-in form and its errors, back
 * to the game, and Lanravo.launch sending a signed-in player to HomeActivity instead. The helpers
 * wait for fragments by tag, advance the main looper while images load, and read the tournament
 * handed to VersusFragment. GameServer's request log is used both for which calls were made and
 * for their order.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.FTUEFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The welcome screens, as Lanravo.launch opens WelcomeActivity on a first launch. */
public class WelcomeJobsTest extends ServerTestCase {

    private static WelcomeActivity welcome() {
        // setup() runs create, start and resume. idle then runs posted work so the first fragment
        // is attached before a test looks for it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
        return welcome;
    }

    /** Waits until the screen shows the fragment with the tag (a dialog fragment with its dialog up). */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(FragmentActivity host, final String tag) {
        final FragmentManager fm = host.getSupportFragmentManager();
        // The fragment must be resumed as well as found, because a dialog fragment that is only
        // added has no dialog or view yet. The lookup is repeated on each poll.
        await(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).isResumed());
        return (T) fm.findFragmentByTag(tag);
    }

    /** Picasso answers on later frames: let the clock run while waiting. */
    private static void awaitFrames(final Condition condition) {
        await(() -> {
            // Each poll advances the main looper by 50 ms before testing, so delayed image-loading
            // callbacks get to run. A plain await would never move the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.met();
        });
    }

    private static String tournamentOf(VersusFragment versus) {
        // VersusFragment receives its tournament as a Parcelable under the ".tournament" argument
        // key.
        return ((Tournament) versus.getArguments().getParcelable(".tournament")).getId();
    }

    @Test
    public void ftueNextCreatesAUserAndThePickersNextStartsAPracticeMatch() {
        WelcomeActivity welcome = welcome();
        assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FTUEFragment);

        welcome.findViewById(R.id.skz_ftue_next).performClick();
        PickAvatarFragment picker = shown(welcome, "pick avatar");
        // The exact list shows that FTUE next makes two calls only, in this order: create the
        // user, then a password grant for it.
        assertEquals(Arrays.asList("POST /v1/users", "POST /v1/oauth/token password"), GameServer.requests());
        assertTrue(LanravoUserPreferences.instance(welcome).isLoggedIn());

        picker.getView().findViewById(R.id.skz_btn_next).performClick();
        VersusFragment versus = shown(welcome, "vs");
        // The cheapest Z tournament of the catalogue.
        assertEquals("z-duel", tournamentOf(versus));
    }

    @Test
    public void ftueNextOffersARetryWhenTheServerCannotBeReached() throws Exception {
        WelcomeActivity welcome = welcome();
        // With the server stopped, the account creation request fails and the retry dialog
        // appears.
        GameServer.stop();
        welcome.findViewById(R.id.skz_ftue_next).performClick();
        GeneralAlertDialog retry = shown(welcome, GeneralAlertDialog.TAG);

        // The server is back on port 80 before retry, so the retried creation succeeds and the
        // flow goes on to the picker.
        GameServer.start(80);
        retry.getDialog().findViewById(R.id.skz_error_button_retry).performClick();
        shown(welcome, "pick avatar");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePickerUploadsTheChosenAvatarAndTheNewNameBeforeThePracticeMatch() throws Exception {
        User user = createUserAndLogIn();
        // A user with a grant on the first launch goes straight to the picker.
        WelcomeActivity welcome = welcome();
        PickAvatarFragment picker = shown(welcome, "pick avatar");
        View view = picker.getView();

        File photo = new File(welcome.getCacheDir(), "photo.jpg");
        // An 800x600 red JPEG at quality 90 is written to the cache dir as the photo the chooser
        // will return.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        view.findViewById(R.id.skz_avatar_choose).performClick();
        // The choose button starts an ACTION_CHOOSER for result. The test answers it with
        // RESULT_OK and the photo's file URI.
        Intent chooser = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(welcome).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final ImageView avatar = view.findViewById(R.id.skz_avatar);
        // The avatar loads asynchronously through Picasso, so the clock is run until the ImageView
        // holds a drawable.
        awaitFrames(() -> avatar.getDrawable() != null);

        ((EditText) view.findViewById(R.id.skz_username)).setText("ann_avatar");
        view.findViewById(R.id.skz_btn_next).performClick();
        assertEquals("z-duel", tournamentOf((VersusFragment) shown(welcome, "vs")));

        User stored = getUser();
        assertEquals("ann_avatar", stored.getUsername());
        assertNotNull(stored.getAvatarUrl());
        // The avatar upload has to reach the server before the PATCH that stores the new name.
        assertTrue(GameServer.requests().indexOf("POST /v1/users/" + user.getId() + "/avatar")
                < GameServer.requests().indexOf("PATCH /v1/users/" + user.getId()));
    }

    @Test
    public void backOnTheWelcomeScreenReturnsToTheGame() {
        // sentMessages is static and other tests send LanravoExited too, so it is cleared first.
        UnityPlayer.sentMessages.clear();
        WelcomeActivity welcome = welcome();
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        assertTrue(UnityPlayer.sentMessages.contains("LanravoDelegate.LanravoExited()"));
    }

    @Test
    public void aGrantWithoutItsUserShowsTheConnectionErrorAndOkChecksAgain() {
        final UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.password = "secret-1";
        // A user is created and logged in through the API, leaving a grant stored but no user
        // record stored. On launch, welcome then shows the connection error.
        final User made = call(User.class, cb -> api.oauth().createUser(patch, cb));
        call(Object.class, cb -> api.login(made.getUsername(), patch.password, cb));
        WelcomeActivity welcome = welcome();
        GeneralAlertDialog error = shown(welcome, GeneralAlertDialog.TAG);

        // Storing the user before OK is pressed lets the check run again and succeed, which lands
        // on the FTUE screen.
        LanravoUserPreferences.instance(welcome).updateUser(made);
        error.getDialog().findViewById(R.id.skz_error_button_ok).performClick();
        idle();
        assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FTUEFragment);
    }

    /** An account made before, on a device that no longer holds its grant (signed out). */
    private String[] signedOutAccount() {
        // The first account's username and generated password are kept. A second account is then
        // made, so the stored user is not the one that will sign in.
        createUserAndLogIn();
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
        String[] account = {prefs.getUser().getUsername(), prefs.getGeneratedPassword()};
        createUserAndLogIn();
        // Clearing the grant leaves the device signed out while the server still knows both
        // accounts.
        LanravoPreferences.instance(activity).clearGrant();
        return account;
    }

    private static void signIn(WelcomeActivity welcome, String username, String password) {
        welcome.findViewById(R.id.skz_ftue_sign_in_btn).performClick();
        // The sign-in form is opened from the FTUE screen and appears as the fragment tagged "sign
        // in".
        View form = shown(welcome, "sign in").getView();
        ((TextView) form.findViewById(R.id.sign_in_username)).setText(username);
        ((TextView) form.findViewById(R.id.sign_in_password)).setText(password);
        form.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void signingInOpensHomeAndLaterLaunchesGoThere() {
        String[] account = signedOutAccount();
        WelcomeActivity welcome = welcome();
        signIn(welcome, account[0], account[1]);

        // Sign-in completes asynchronously; welcome finishes once it has started HomeActivity.
        await(welcome::isFinishing);
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The USER_DID_LOGIN extra tells home that the player just signed in.
        assertTrue(home.getBooleanExtra("USER_DID_LOGIN", false));
        // The signed-in account replaces the second account stored by signedOutAccount.
        assertEquals(account[0], LanravoUserPreferences.instance(welcome).getUser().getUsername());
        await(() -> GameServer.requests().toString().contains("/checkins"));

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity plays the game's host. With a user now stored, launch starts
        // HomeActivity for result rather than WelcomeActivity.
        com.lanravo.Lanravo.launch(game);
        idle();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFailedSignInOffersTheForgotLoginDialog() {
        String[] account = signedOutAccount();
        WelcomeActivity welcome = welcome();
        signIn(welcome, account[0], "wrong password");

        SignInErrorDialog error = shown(welcome, SignInErrorDialog.SIGN_IN_ERROR_DIALOG_KEY);
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(welcome, "forgot_login_dialog") instanceof ForgotLoginDialog);
    }
}
