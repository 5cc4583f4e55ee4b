/*
 * Hands control from the SDK back to the host game by starting an activity whose package and class
 * names come from LanravoPreferences. startGame() launches the game activity, and exitLanravo()
 * launches an optional exit activity. Both resolve the class name through modifyPackage(), which
 * uses classExists() to decide whether the stored name is already complete. When the host is a
 * Unity game, extra steps go through UnityUtils and a message is sent to the LanravoDelegate
 * object.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.lanravo.R;
import com.lanravo.Lanravo;
import timber.log.Timber;

public class GameUtils {

    private static boolean classExists(String className) {
        boolean res = false;

        if (className != null) {
            try {
                Class.forName(className);
                res = true;
            } catch (ClassNotFoundException cnfe) {
                // Class is not present; report false
            }
        }

        return res;
    }

    public static void exitLanravo(Activity activity) {
        Timber.i("Exiting game in ExitLanravo");
        // The launched flag is cleared first, so it is reset even when activity is null.
        Lanravo.mIsLanravoLaunched = false;
        LanravoPreferences prefs = LanravoPreferences.instance(activity);

        if (activity != null) {
            // A null or empty exit class name means the current screen is only finished.
            if (prefs.getExitActivityClassName() != null && !"".equals(prefs.getExitActivityClassName())) {
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), prefs.getExitActivityClassName()));

                intent.setComponent(cn);
                activity.startActivity(intent);
            }
            activity.finish();
        }

        // The Unity message is sent even when activity is null.
        if (prefs.isUnity()) {
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
        }
    }

    /**
     * Returns activityName unchanged when that class loads, and otherwise prefixes the package.
     * With package "com.example.game", a "MainActivity" that does not load alone becomes
     * "com.example.game.MainActivity". A ".MainActivity" takes that same form only when
     * "com.example.game.MainActivity" loads.
     */
    public static String modifyPackage(String packageName, String activityName) {
        String result = activityName;
        if (!classExists(result)) {
            if ((result != null) &&
                    (result.length() > 0) &&
                    (result.charAt(0) == '.') &&
                    classExists(packageName + result)) {
                result = packageName + result;
            } else {
                result = packageName + "." + result;
            }
        }

        return result;
    }

    public static void startGame(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        Intent intent = new Intent();

        if (prefs.isUnity()) {
            Timber.i("startGame, is Unity, finish activity");
            // In the Unity branch the match is started on the Unity activity, and this screen
            // finishes before the game activity is launched.
            Lanravo.startMatch(UnityUtils.getUnityActivity());
            activity.finish();
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            String deserializedActivity = null;

            // A blank stored class name falls back to the activity name that UnityUtils reports.
            if (prefs.getGameActivityClassName() == null || "".equals(prefs.getGameActivityClassName())) {
                deserializedActivity = UnityUtils.getUnityActivityName(activity);
            } else {
                deserializedActivity = prefs.getGameActivityClassName();
            }

            ComponentName cn = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), deserializedActivity));
            Timber.d("startGame, setComponent on intent %s", cn.toString());
            intent.setComponent(cn);
            Timber.d("startGame, call startMatch to start replay");
            activity.startActivity(intent);
            Timber.d("startGame, startActivity with Intent");
            // Unity is told the match started only after the launch intent has been sent.
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        } else {
            ComponentName cn = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName()));
            intent.setComponent(cn);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            activity.finish();
        }
    }
}
