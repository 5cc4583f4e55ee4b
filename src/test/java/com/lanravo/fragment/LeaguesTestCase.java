package com.lanravo.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The leagues and profile screens in the home activity, against the server stand-in with matches
 * played there first.
 */
public abstract class LeaguesTestCase extends ServerTestCase {
    protected HomeActivity home;

    /** HomeActivity keeps its React instance in a static: each test starts afresh. */
    @Before
    public void freshReact() throws Exception {
        Field react = HomeActivity.class.getDeclaredField("mReactInstanceManager");
        react.setAccessible(true);
        // HomeActivity would otherwise reuse a React instance, and its calls, from an earlier
        // test.
        react.set(null, null);
    }

    /** HomeActivity as the program starts it; its welcome-back summary of the matches played is closed. */
    protected void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String matches = "GET /v1/users/" + LanravoUserPreferences.instance(home).getUser().getId() + "/matches";
        // Once matches are fetched and the progress modal is gone, the container holds what the
        // start shows.
        await(() -> GameServer.requests().contains(matches)
                && home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()) == null);
        Fragment welcome = home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        // The welcome-back summary shows only sometimes; it is closed only when there.
        if (welcome instanceof WelcomeBackFragment) {
            welcome.getView().findViewById(R.id.button).performClick();
            idle();
        }
    }

    /** As the JavaScript's Leagues tab does: LanravoModule.gotoDestination with the tab's frame. */
    protected Fragment gotoLeagues() {
        Map<String, Object> frame = new HashMap<>();
        // Doubles, as numbers from JavaScript arrive.
        frame.put("x", 0.0);
        frame.put("y", 0.0);
        frame.put("width", 360.0);
        frame.put("height", 560.0);
        home.getReactInstanceManager().getCurrentReactContext().getNativeModule(LanravoModule.class)
                .gotoDestination("Leagues", JavaOnlyMap.from(frame), null);
        return shown("LEAGUES");
    }

    /** The fragment under the tag, once its view is there. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(final String tag) {
        // A found fragment may not have made its view yet, so this waits for both.
        await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (T) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of the views with this id under root, in layout order. */
    protected static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        // Only TextViews match. A ViewGroup with the id is skipped, but its children are searched
        // depth-first in child order.
        if (root.getId() == id && root instanceof TextView) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Scores reported by play: lower for each later player. */
    private int score = 100000;
    private Tournament duel;

    /**
     * A new user on the server, signed in, who has played `games` z-duels: in the open matches
     * of the users made before, and losing them, or else in new ones. Returns id, username, password.
     */
    protected String[] newUser(int games) {
        User user = createUserAndLogIn();
        // Fetched once per test and reused for every join.
        if (duel == null) {
            duel = call(Tournament.class, callback -> api.api().getTournament("z-duel", callback));
        }
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        // One score per user: all of a user's games report it, and the next user gets one less.
        patch.score = new BigDecimal(score--);
        for (int i = 0; i < games; i++) {
            // A fresh UUID on each join and update, so no two calls share one.
            Match m = call(Match.class, callback -> api.user().joinMatch(user.getId(), UUID.randomUUID().toString(),
                    new UserApi.JoinMatch(activity, duel), callback));
            String player = m.getPlayerByUser(user).getId();
            call(Match.class, callback -> api.user().updateScore(user.getId(), m.getId(), player,
                    UUID.randomUUID().toString(), patch, callback));
        }
        // Read right after sign-in, before a later user's sign-in replaces the stored password.
        return new String[]{user.getId(), user.getUsername(), LanravoUserPreferences.instance(activity).getGeneratedPassword()};
    }

    /** Signs the user in again as the sign-in screen does: the grant, then the user stored. */
    protected void logIn(String[] user) {
        call(Object.class, callback -> api.login(user[1], user[2], callback));
        // The grant alone leaves the stored user unchanged, so it is refreshed here.
        LanravoUserPreferences.instance(activity).updateUser(getUser());
    }
}
