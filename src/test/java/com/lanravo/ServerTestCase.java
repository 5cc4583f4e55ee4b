package com.lanravo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.LanravoError;

/**
 * Tests against the game server stand-in on port 80, with the app pointed at it by its server_url
 * setting, and the app's process singletons reset around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected FragmentActivity activity;
    protected ApiClient api;

    public interface Condition {
        boolean met();
    }

    /** One call of the app's API, answered through a LanravoCallback. */
    public interface Request<T> {
        void send(LanravoCallback<T> callback);
    }

    @Before
    public void startServer() throws Exception {
        resetSingletons();
        GameServer.start(80);
        activity = Robolectric.buildActivity(host()).setup().get();
        new LanravoPreferences(activity).setServerUrl("http://localhost");
        api = ApiClient.getInstance(activity);
    }

    @After
    public void stopServer() throws Exception {
        GameServer.stop();
        resetSingletons();
    }

    /** The activity the test's screens run in. */
    protected Class<? extends FragmentActivity> host() {
        return FragmentActivity.class;
    }

    /** Sends the request and waits for its answer, which must be a success of the given type. */
    protected <T> T call(Class<T> type, Request<T> request) {
        Object result = answer(request);
        if (result instanceof LanravoError) {
            throw new AssertionError("the server refused: " + ((LanravoError) result).getMessage());
        }
        return type.isInstance(result) ? type.cast(result) : null;
    }

    /** Sends the request and waits for its answer: the value ("ok" for none), or a LanravoError. */
    protected <T> Object answer(Request<T> request) {
        final AtomicReference<Object> result = new AtomicReference<>();
        request.send(new LanravoCallback<T>(activity) {
            @Override
            public void success(T value) {
                result.set(value == null ? "ok" : value);
            }

            @Override
            public void failure(LanravoError error) {
                result.set(error);
            }
        });
        await(result);
        return result.get();
    }

    /** As the welcome screen's Next does: a new user with a generated password, logged in. */
    protected User createUserAndLogIn() {
        call(Object.class, callback -> api.createUserAndLogIn(callback, activity));
        return LanravoUserPreferences.instance(activity).getUser();
    }

    protected User getUser() {
        return call(User.class, callback -> api.user().getUser(callback));
    }

    /** Retrofit answers on the main thread: run its queue until the answer is there. */
    public static void await(final AtomicReference<?> answer) {
        await(() -> answer.get() != null);
    }

    public static void await(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", condition.met());
    }

    /**
     * The action makes the screen in the host's contents send the request (showing it first, if
     * need be); the screen is closed at once, before the answer can run, which then comes to the
     * screen that has gone. The screen is removed directly: a back press keeps it attached while
     * its animation runs.
     */
    public static void leaveBeforeTheAnswer(FragmentActivity host, Runnable send, String request) {
        int sent = Collections.frequency(GameServer.requests(), request);
        FragmentManager manager = host.getSupportFragmentManager();
        send.run();
        manager.executePendingTransactions();
        manager.beginTransaction().remove(manager.findFragmentById(R.id.contents_container)).commit();
        manager.executePendingTransactions();
        manager.popBackStackImmediate();
        await(() -> Collections.frequency(GameServer.requests(), request) > sent);
        awaitAnswers(500);
    }

    /** Runs the main looper's queue for this long, so that answers already on their way come in. */
    public static void awaitAnswers(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The API client and the stores it reads are process singletons; each test has its own application. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ApiClient.class, LanravoPreferences.class,
                LanravoUserPreferences.class, LanravoDBHelper.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
