package com.lanravo.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatia.coeus.mahjongtournament.UnityPlayerActivity;
import com.lanravo.HomeTestCase;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.api.SingletonBus;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Matches played for real on the server stand-in: the app's user in HomeActivity over the game's
 * Unity activity, other players on their own devices (their own calls, with their own tokens).
 */
public abstract class MatchTestCase extends HomeTestCase {
    protected Activity game;
    protected Player me;

    protected static class Player {
        final User user;
        final String token;

        Player(User user, String token) {
            this.user = user;
            this.token = token;
        }
    }

    /** The match being played and the bus (with what it buffered) outlive an application. */
    @Before
    public void noMatchYet() throws Exception {
        LanravoContext.clearCurrentMatch();
        LanravoContext.setReplayPermissions(0, null);
        Lanravo.calledStartMatch = false;
        Field bus = SingletonBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        Bus fresh = new Bus(ThreadEnforcer.ANY);
        // As the bus is built: it keeps what no subscriber took while paused.
        fresh.register(SingletonBus.INSTANCE);
        bus.set(SingletonBus.INSTANCE, fresh);
        SingletonBus.INSTANCE.setPaused(false);
    }

    /** A new account, signed in on the app (the last one made is the app's user). */
    protected Player player() {
        User user = createUserAndLogIn();
        return new Player(user, LanravoPreferences.instance(activity).getGrant().accessToken);
    }

    /** A new user opens the SDK over the running game, as Lanravo.launch does. */
    protected void openHome() {
        me = player();
        user = me.user;
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        startHome(null);
    }

    /** A call from the player's own device; answers the match it returns. */
    protected static Match send(Player player, String method, String path, String json) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url((path.startsWith("http") ? "" : "http://localhost/v1/users/" + player.user.getId()) + path)
                .header("Authorization", "Bearer " + player.token)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json))
                .build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return body.startsWith("{") ? Lanravo.GSON.fromJson(body, Match.class) : null;
    }

    protected static Match join(Player player, String tournamentId) throws Exception {
        return send(player, "POST", "/matches", "{\"tournament_id\":\"" + tournamentId + "\"}");
    }

    protected static Match score(Player player, Match match, int score) throws Exception {
        return send(player, "PATCH", "/matches/" + match.getId() + "/players/"
                + match.getPlayerByUser(player.user).getId(), "{\"state\":\"FINISHED\",\"score\":" + score + "}");
    }

    /** A $5 card deposit, which billing accepts for this test. */
    protected static void deposit(Player player) throws Exception {
        GameServer.setAcceptPayments(true);
        send(player, "POST", "http://payment.localhost/v1/users/" + player.user.getId() + "/transactions",
                "{\"type\":\"DEPOSIT_CREDIT_CARD\",\"offer_id\":\"offer-5\",\"card_number\":\"4111111111111111\"}");
    }

    protected Tournament tournament(String id) {
        return call(Tournament.class, callback -> api.api().getTournament(id, callback));
    }

    /** Time passing on the device: the main looper's clock runs on. */
    protected static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The view of the fragment under the tag, once shown (a dialog's whole window). */
    protected static View shown(FragmentActivity activity, String tag) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                ? ((DialogFragment) fragment).getDialog().getWindow().getDecorView() : fragment.getView();
    }

    /** What the activity's screen shows. */
    protected static String shows(Activity activity) {
        return text(activity.findViewById(R.id.contents_container));
    }

    /** The visible texts under a view, each followed by "|". */
    protected static String text(View view) {
        StringBuilder s = new StringBuilder();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                s.append(((TextView) view).getText()).append('|');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** Clicks the shown button with the label. */
    protected static void click(View root, String label) {
        View button = find(root, label);
        assertNotNull("no " + label + " in " + text(root), button);
        button.performClick();
        idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        View found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), label);
        }
        return found;
    }
}
