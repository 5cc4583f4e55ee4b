package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lanravo.BuildConfig;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.db.LanravoDBHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Start-up checks run by Lanravo.launch: the host app's manifest settings, the device, and what
 * changed since the last launch.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * Checks the manifest settings the SDK needs and returns one message per missing or invalid
     * one (shown by WelcomeActivity); empty when all are fine.
     */
    public static ArrayList<String> checkVariables(Activity activity) {
        ArrayList<String> errors = new ArrayList<>();
        Bundle metaData = null;
        try {
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not read the manifest meta-data");
        }
        // No meta-data, or a failed lookup, counts as every key missing. Each required key is then
        // reported instead of the method throwing.
        if (metaData == null) {
            metaData = new Bundle();
        }

        // metaString turns any stored type into text, so an id the manifest stores as a number
        // still counts as present.
        if (isEmpty(metaString(metaData, "lanravo_game_id"))) {
            errors.add("Missing meta-data lanravo_game_id (the game id)");
        }

        String serverUrl = metaString(metaData, "lanravo_server_url");
        if (!isEmpty(serverUrl)) {
            try {
                // A URL that does not parse and one with another scheme, such as ftp, give the
                // same message. An absent URL is not an error.
                String protocol = new URL(serverUrl).getProtocol();
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    errors.add("Invalid meta-data lanravo_server_url: " + serverUrl);
                }
            } catch (MalformedURLException e) {
                errors.add("Invalid meta-data lanravo_server_url: " + serverUrl);
            }
        }

        // Absent booleans are allowed. Only a value other than true or false, in any letter case,
        // is reported.
        checkBoolean(metaData, "lanravo_production", errors);
        checkBoolean(metaData, "lanravo_is_unity", errors);

        String orientation = metaString(metaData, "lanravo_orientation");
        if (isEmpty(orientation)) {
            errors.add("Missing meta-data lanravo_orientation (portrait or landscape)");
        } else if (!"portrait".equalsIgnoreCase(orientation) && !"landscape".equalsIgnoreCase(orientation)) {
            errors.add("Invalid meta-data lanravo_orientation: " + orientation + " (portrait or landscape)");
        }

        // Without Unity the game activity is the only way back into the game.
        String gameActivity = metaString(metaData, "lanravo_game_activity");
        if (isEmpty(gameActivity)) {
            // Boolean.parseBoolean gives false for an absent or non-boolean lanravo_is_unity, so
            // the game activity is then required.
            if (!Boolean.parseBoolean(metaString(metaData, "lanravo_is_unity"))) {
                errors.add("Missing meta-data lanravo_game_activity (the game's activity)");
            }
        } else if (!classExists(activity.getPackageName(), gameActivity)) {
            errors.add("Invalid meta-data lanravo_game_activity: no class " + gameActivity);
        }

        String exitActivity = metaString(metaData, "lanravo_exit_activity");
        if (!isEmpty(exitActivity) && !classExists(activity.getPackageName(), exitActivity)) {
            errors.add("Invalid meta-data lanravo_exit_activity: no class " + exitActivity);
        }

        // The activities Lanravo.launch and reportScore start.
        Class<?>[] sdkActivities = {WelcomeActivity.class, HomeActivity.class, PLOWActivity.class};
        for (Class<?> sdkActivity : sdkActivities) {
            try {
                // Throws NameNotFoundException when the manifest does not declare the activity.
                // Starting it later would fail with ActivityNotFoundException.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, sdkActivity), 0);
            } catch (PackageManager.NameNotFoundException e) {
                errors.add("Activity not declared in the manifest: " + sdkActivity.getName());
            }
        }
        return errors;
    }

    /**
     * True on the Android emulator and common emulator images.
     */
    public static boolean isEmulator() {
        // Any one match is enough. Each Build field may be null, so the helpers below treat null
        // as no match.
        return startsWith(Build.FINGERPRINT, "generic")
                || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.MODEL, "google_sdk")
                || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for")
                || contains(Build.MANUFACTURER, "Genymotion")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }

    /**
     * Shows the rooted-device notice (RootedDeviceDetected) on a rooted device in production and
     * returns true: the launch goes no further. When the server or game differs from the last
     * launch, the stored user, grant and local matches belong to another backend and are cleared.
     */
    public static boolean checkEnvironment(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);

        // The root check runs only in production, so rooted test devices still launch.
        if (prefs.isProductionEnvironment() && RootUtil.isDeviceRooted(activity)) {
            activity.startActivity(new Intent(activity, RootedDeviceDetected.class));
            return true;
        }

        // changed() ignores a missing last value, so the very first launch clears nothing.
        if (changed(prefs.getLastKnownServerUrl(), prefs.getServerUrl())
                || changed(prefs.getLastKnownGameId(), prefs.getGameId())) {
            Timber.i("Server or game changed since the last launch; clearing the stored user");
            LanravoUserPreferences.instance(activity).clearPrefs();
            LanravoDBHelper.getInstance(activity).clearDBOnExists();
        }
        return false;
    }

    /**
     * When the SDK version differs from the last launch, the local matches stored by the other
     * version are dropped; they are fetched again from the server.
     */
    public static void checkAppCodeVersion(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        if (changed(prefs.getLastKnownCodeVersion(), BuildConfig.VERSION_NAME)) {
            Timber.i("SDK version changed from %s to %s", prefs.getLastKnownCodeVersion(), BuildConfig.VERSION_NAME);
            LanravoDBHelper.getInstance(activity).clearDBOnExists();
        }
    }

    /**
     * A first launch (nothing recorded yet) is not a change.
     */
    private static boolean changed(String lastKnown, String current) {
        // A known last value against a null current value counts as a change.
        return lastKnown != null && !lastKnown.equals(current);
    }

    private static void checkBoolean(Bundle metaData, String key, ArrayList<String> errors) {
        String value = metaString(metaData, key);
        if (value != null && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            errors.add("Invalid meta-data " + key + ": " + value + " (true or false)");
        }
    }

    /**
     * Resolves a class name the way GameUtils.modifyPackage does: as given, or relative to the
     * app's package.
     */
    private static boolean classExists(String packageName, String className) {
        // For package com.game, ".GameActivity" resolves through the second form and
        // "GameActivity" through the third, both giving com.game.GameActivity.
        String[] candidates = {className, packageName + className, packageName + "." + className};
        for (String candidate : candidates) {
            try {
                Class.forName(candidate);
                return true;
            } catch (ClassNotFoundException e) {
                // try the next form
            }
        }
        return false;
    }

    private static String metaString(Bundle metaData, String key) {
        // Bundle.get keeps the manifest's type (String, Integer, Boolean, Float). String.valueOf
        // turns it into text such as "true" or "12345".
        Object value = metaData.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static boolean startsWith(String value, String prefix) {
        return value != null && value.startsWith(prefix);
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }
}
