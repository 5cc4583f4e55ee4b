package com.lanravo.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Screens opened from HomeActivity's side menu for a user signed in on the server stand-in.
 */
public abstract class DrawerTestCase extends ServerTestCase {
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

    /** The React instance and the alert listener are process statics: each test starts afresh. */
    @Before
    public void freshStatics() throws Exception {
        // The field is static, so a value left by an earlier test would carry its context and
        // recorded JavaScript calls into this one.
        Field react = HomeActivity.class.getDeclaredField("mReactInstanceManager");
        react.setAccessible(true);
        react.set(null, null);
        // Static as well; null drops a listener set by an earlier test.
        GeneralAlertDialog.setListener(null);
    }

    protected HomeActivity startHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
        return home;
    }

    /** Waits while the clock runs, so that screens polling the server (every 10 s) see a change. */
    protected void awaitPolling(Condition condition) {
        await(() -> {
            // Moves the main looper's clock one second per check, so a 10 s poll fires within
            // about ten checks.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.met();
        });
    }

    /** Taps a side-menu row; the screen it shows. */
    protected Fragment menu(int row) {
        home.findViewById(row).performClick();
        return screen();
    }

    protected Fragment screen() {
        idle();
        // Whatever holds contents_container, or null when nothing does.
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    protected void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        idle();
    }

    /** The dialog a screen showed through showDialog. */
    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog() {
        idle();
        return (T) home.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The text of the GeneralAlertDialog on screen, or null. */
    protected String alert() {
        DialogFragment alert = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        // Null when there is no alert fragment, its dialog is not made yet, or it is attached but
        // no longer showing.
        return alert == null || alert.getDialog() == null || !alert.getDialog().isShowing() ? null
                : ((TextView) alert.getDialog().findViewById(R.id.skz_error_text)).getText().toString();
    }

    protected void tapAlert(int button) {
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG))
                .getDialog().findViewById(button).performClick();
        idle();
    }

    /** The address saved on the account (and confirmed from the mailed link), as the stored user. */
    protected User setEmail(String email, boolean confirm) throws Exception {
        UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.email = email;
        // Read from the base test's activity, not from home.
        String id = LanravoUserPreferences.instance(activity).getUser().getId();
        call(User.class, cb -> api.user().updateUser(id, patch, cb));
        if (confirm) {
            confirm(email);
        }
        User user = getUser();
        // Stored so the app sees the new address as the signed-in user.
        LanravoUserPreferences.instance(activity).updateUser(user);
        return user;
    }

    /** Opens the last link mailed to the address, as its owner's browser does. */
    protected static void confirm(String email) throws Exception {
        List<String> mail = GameServer.mailTo(email);
        // Only the last mail counts. With no mail, get throws. With no "http", substring gets -1
        // and throws. The link must run to the end of the text.
        String text = mail.get(mail.size() - 1);
        HttpURLConnection link = (HttpURLConnection) new URL(text.substring(text.indexOf("http"))).openConnection();
        if (link.getResponseCode() != 200) {
            throw new AssertionError("link refused: " + text);
        }
    }

    /** Events sent to the JavaScript side, as "name:data". */
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        for (ReactContext.JSCall call : home.getReactInstanceManager().getCurrentReactContext().getJSCalls()) {
            // args 0 is the name and args 1 the data; null data prints as "null", e.g.
            // "startTabTutorial:null".
            events.add(call.args.get(0) + ":" + call.args.get(1));
        }
        return events;
    }
}
