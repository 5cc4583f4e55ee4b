package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.react.bridge.ReactContext;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoModule;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests that run HomeActivity as the program starts it, for a signed-in user. The process keeps
 * HomeActivity's React instance and the push routing's resume count in statics: both start afresh
 * here (and the React instance is dropped after), so no test depends on another having run first.
 */
public abstract class HomeTestCase extends ServerTestCase {
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;
    protected User user;

    @Before
    public void freshHome() throws Exception {
        // Set by field name through reflection, so renaming the field in HomeActivity makes every
        // test here fail with NoSuchFieldException.
        setStatic(HomeActivity.class, "mReactInstanceManager", null);
        // ResumeTracker is a nested class, reached by its binary name with '$'.
        Class<?> tracker = Class.forName(PushRoutingService.class.getName() + "$ResumeTracker");
        setStatic(tracker, "resumedCount", 0);
        setStatic(tracker, "homeResumed", false);
        // Messages from an earlier test would otherwise show up in this test's checks.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void closeHome() throws Exception {
        // Skipped when no home was started, or when the test has already destroyed it itself.
        if (controller != null && !home.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        setStatic(HomeActivity.class, "mReactInstanceManager", null);
    }

    /** A new user signs in (unless one has), then HomeActivity starts (created and resumed) with these extras. */
    protected HomeActivity startHome(Intent extras) {
        // Kept if set, so a test can sign in its own user first or start home twice as the same
        // user.
        if (user == null) {
            user = createUserAndLogIn();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start and resume, until it is visible.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        // Work posted during startup finishes before the test looks at home.
        idle();
        return home;
    }

    /** The latest start of this service since the last look, or null. */
    protected static Intent startedService(Class<?> service) {
        Intent found = null;
        // Every start recorded so far is consumed, so a later call sees only newer starts. When
        // this service was started several times, the last start wins.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                found = next;
            }
        }
        return found;
    }

    protected ReactContext react() {
        return home.getReactInstanceManager().getCurrentReactContext();
    }

    /** The module the JavaScript side calls as "LanravoModule". */
    protected LanravoModule js() {
        return (LanravoModule) react().getNativeModule("LanravoModule");
    }

    /** Events sent to the JavaScript side, as "name:data". */
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        for (ReactContext.JSCall call : react().getJSCalls()) {
            // The first two call arguments are the event name and its data.
            events.add(call.args.get(0) + ":" + call.args.get(1));
        }
        return events;
    }

    /** The native screen over the React home, or null. */
    protected Fragment screen() {
        // Pending fragment transactions are run first, so a screen just added can be found.
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static.
        field.set(null, value);
    }
}
