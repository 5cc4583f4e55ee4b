/*
 * Keeps the SDK's app state in a private SharedPreferences file named "lanravo" and resolves
 * configuration by trying a stored value, then manifest meta-data, then a built-in default.
 * Structured values such as the push token, push messages, OAuth grant, friend invitation, replay
 * settings and the settings map are stored as JSON strings through Gson. The resolved server URL
 * drives the environment name, the game URL and the payment URL. A shared instance comes from
 * instance(). The clear methods keep the server URL, game ID and orientation, and can also keep
 * the grant. Most writes use apply, while the grant and clear paths use commit so the change is
 * written before they return.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRoutingService;
import com.lanravo.push.PushToken;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import timber.log.Timber;

public class LanravoPreferences {

    // game publishers can hard-code these values into the Manifest
    private static final String METADATA_SERVER_URL = "lanravo_server_url";
    private static final String METADATA_GAME_ID = "lanravo_game_id";
    private static final String METADATA_OTA_VERSION = "com.lanravo.ota.android.version";
    private static final String METADATA_ORIENTATION = "lanravo_orientation";
    public static final String METADATA_PRODUCTION = "lanravo_production";
    private static final String METADATA_ALLOW_EXIT = "lanravo_allow_exit";
    private static final String METADATA_DISABLE_CHECKS = "lanravo_disable_checks";
    private static final String METADATA_GCM_SENDER_ID = "lanravo_gcm_sender_id";
    private static final String METADATA_IS_UNITY = "lanravo_is_unity";
    private static final String METADATA_EXIT_ACTIVITY = "lanravo_exit_activity";
    private static final String METADATA_GAME_ACTIVITY = "lanravo_game_activity";

    /**
     * Base URLs compared by exact string in getLanravoGameUrl and getLanravoPaymentUrl, and by
     * host suffix in getEnvironmentName; a trailing slash or a different case in a stored URL
     * breaks the exact matches.
     */
    public static final String LANRAVO_QA_URL = "https://qa.lanravo.com";
    public static final String LANRAVO_PRODUCTION_URL = "https://ts.lanravo.com";
    public static final String LANRAVO_SANDBOX_URL = "https://sandbox.lanravo.com";
    public static final String LANRAVO_STAGING_URL = "https://staging.lanravo.com";
    public static final String LANRAVO_GAMES_URL = "http://games.lanravo.com/game/";

    /**
     * Matched case-insensitively against the resolved orientation, so "Landscape" or "PORTRAIT" in
     * the manifest also work.
     */
    private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";
    private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";

    /**
     * Names returned by getEnvironmentName; isProductionEnvironment and isCustomEnvironment
     * compare against these exact strings.
     */
    private static final String LANRAVO_STAGING_NAME = "Staging";
    private static final String LANRAVO_SANDBOX_NAME = "Sandbox";
    private static final String LANRAVO_PRODUCTION_NAME = "Production";
    private static final String LANRAVO_CUSTOM_NAME = "Custom";

    private static final Object TRANSACTION_LOCK = new Object();

    Context context;
    private SharedPreferences prefs;

    // overridable preferences
    static final String GRANT_TIMESTAMP = "grant_timestamp";
    static final String CURRENT_USER_ID = "current_user_id";
    static final String PUSH_TOKEN = "push_token";
    static final String PUSH_MESSAGES = "push_messages";
    static final String FRIEND_INVITATION = "friend_invitation";
    static final String DEVICE_UUID = "device_uuid";
    static final String SERVER_URL = "server_url";
    static final String GAME_ID = "game_id";
    static final String OTA_VERSION = "ota_version";
    static final String ORIENTATION = "orientation";
    static final String OAUTH_GRANT = "oauth_grant";
    static final String USE_LOCAL_JS_SERVER = "use_local_js_server";
    static final String LOCAL_JS_SERVER_IP = "local_js_server_ip";
    private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";
    static final String LAST_KNOWN_GAME_ID = "last_known_game_id";
    static final String LAST_KNOWN_CODE_VERSION = "last_known_code_version";
    private static final String CURRENT_REPLAY_SETTING = "current_replay_settings";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_Z = "play_again_current_number_z";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_CASH = "play_again_current_number_cash";

    static final String PUSH_TOKEN_IS_SAVED = "push_token_is_saved";
    static final String PUSH_TOKEN_IDS = "registered_push_token_ids";

    private static final String SETTINGS = "settings";
    static final String RATE_APP_REMINDER = "rate_app_reminder";

    /**
     * Process-wide instance created lazily by instance(); it keeps the Context from the first call
     * only.
     */
    private static LanravoPreferences sInstance;

    public LanravoPreferences(Context context) {
        this.context = context;
        // Every accessor reads and writes this one private file, so clearPrefs affects all keys
        // listed above at once.
        prefs = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
    }

    /**
     * Get the ID for the user that is currently logged in.
     */
    public String getCurrentUserId() {
        return prefs.getString(CURRENT_USER_ID, null);
    }

    /**
     * Set the ID for the user that is currently logged in.
     */
    public void setCurrentUserId(String id) {
        prefs.edit().putString(CURRENT_USER_ID, id).apply();
    }

    /**
     * Get the device ID, storing it if it differs from the saved one.
     */
    public String getDeviceUUID() {

        // Returns the id from DeviceUtils either way: the stored value is read back only when it
        // already equals the current id, and otherwise the current id overwrites it, so the stored
        // copy always tracks the device.
        DeviceUtils dUtils = new DeviceUtils(context);
        String UUID = dUtils.getDeviceId();

        if (prefs.contains(DEVICE_UUID) && UUID.equals(prefs.getString(DEVICE_UUID, ""))) {
            UUID = prefs.getString(DEVICE_UUID, "");
        } else {
            prefs.edit().putString(DEVICE_UUID, UUID).apply();
        }

        return UUID;
    }

    /**
     * Set the game ID.
     */
    public void setGameId(String id) {
        prefs.edit().putString(GAME_ID, id).apply();
    }

    /**
     * Get the game ID. If none has been set, attempts to get from the Manifest instead
     */
    public String getGameId() {
        // A stored empty string counts as unset, so it falls back to the lanravo_game_id manifest
        // meta-data, which may itself be null.
        String id = prefs.getString(GAME_ID, null);
        if (id == null || "".equals(id)) {
            id = getManifestGameId();
        }
        return id;
    }

    /**
     * Get the game ID from the Manifest, if given
     */
    public String getManifestGameId() {
        return getMetadata(METADATA_GAME_ID);
    }

    /**
     * Set the IP of the local JS server
     */
    public void setLocalJSServerIP(String serverIPAddress) {
        prefs.edit().putString(LOCAL_JS_SERVER_IP, serverIPAddress).apply();
    }


    public String getLastKnownServerUrl() {
        return prefs.getString(LAST_KNOWN_SERVER_URL, null);
    }


    public String getLastKnownGameId() {
        return prefs.getString(LAST_KNOWN_GAME_ID, null);
    }


    public String getLastKnownCodeVersion() {
        return prefs.getString(LAST_KNOWN_CODE_VERSION, null);
    }

    public void setLastKnownGameId(String id) {
        prefs.edit().putString(LAST_KNOWN_GAME_ID, id).apply();
    }

    public void setLastKnownServerUrl(String url) {
        prefs.edit().putString(LAST_KNOWN_SERVER_URL, url).apply();
    }

    public void setLastKnownVersionCode(String ver) {
        prefs.edit().putString(LAST_KNOWN_CODE_VERSION, ver).apply();
    }


    /**
     * Get the stored iP for the local JS server
     */
    public String getLocalJSServerIP() {
        // Without a stored address this falls back to the loopback address on port 8081.
        return prefs.getString(LOCAL_JS_SERVER_IP, "127.0.0.1:8081");
    }

    /**
     * Set a flag to indicate that the app should run against a local JS server
     */
    public void setUseLocalJSServer(boolean useLocalJSServer) {
        prefs.edit().putBoolean(USE_LOCAL_JS_SERVER, useLocalJSServer).apply();
    }

    /**
     * @return whether the app should run against a local JS server or not
     */
    public boolean getUseLocalJSServer() {
        return prefs.getBoolean(USE_LOCAL_JS_SERVER, false);
    }

    /**
     * Set whether the rate app alert should be shown (true by default)
     */
    public void setRateAppReminder(boolean showReminder) {
        prefs.edit().putBoolean(RATE_APP_REMINDER, showReminder).apply();
    }

    /**
     * Check whether the rate app alert should be shown
     */
    public boolean hasRateAppReminder() {
        // Defaults to true, so the reminder shows until setRateAppReminder(false) is stored.
        return prefs.getBoolean(RATE_APP_REMINDER, true);
    }

    /**
     * Get the time when token for the user currently logged in was obtained.
     */
    public long getGrantTime() {
        // Returns 0 when no grant time was stored; updateGrant writes it together with the grant,
        // and clearPrefsExceptGrantInfo preserves it.
        return prefs.getLong(GRANT_TIMESTAMP, 0);
    }

    /**
     * Set the push notification token for the user currently logged in.
     */
    public void savePushToken(PushToken pushToken) {
        // The JSON token and the id set go into the same editor. The id set only grows here and
        // shrinks only through removeRegisteredPushID, so ids from earlier tokens stay listed.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PUSH_TOKEN, Lanravo.GSON.toJson(pushToken)).apply();
        if (pushToken.id != null) {
            // Copies the stored set before adding, because the set returned by getStringSet must
            // not be modified in place.
            Set<String> saved = new HashSet<String>(prefs.getStringSet(PUSH_TOKEN_IDS, new HashSet<String>()));
            saved.add(pushToken.id);
            editor.putStringSet(PUSH_TOKEN_IDS, saved);
        }
        editor.apply();
    }


    public void removeRegisteredPushID(String token) {
        // Works on a copy for the same reason as savePushToken. Removing an id that is not present
        // still writes the unchanged set back.
        Set<String> saved = new HashSet<String>(prefs.getStringSet(PUSH_TOKEN_IDS, new HashSet<String>()));
        saved.remove(token);
        prefs.edit().putStringSet(PUSH_TOKEN_IDS, saved).apply();
    }

    public Set<String> getRegisteredPushIDS() {
        // Returns the set held by SharedPreferences, or a new empty set when none is stored.
        Set<String> prevPushIDs = prefs.getStringSet(PUSH_TOKEN_IDS, new HashSet<String>());
        return prevPushIDs;
    }

    /**
     * Clear the push notification token for the user currently logged in.
     */
    public void clearPushToken() {
        prefs.edit().remove(PUSH_TOKEN).apply();
    }

    /**
     * Get the push notification token for the user currently logged in.
     */
    public PushToken getPushToken() {
        PushToken pushToken = null;
        String ser = prefs.getString(PUSH_TOKEN, null);
        if (ser != null) {
            pushToken = Lanravo.GSON.fromJson(ser, PushToken.class);
        }
        return pushToken;
    }

    /**
     * Save a push message.
     */
    public void savePushMessage(PushMessage pushMessage) {
        // Appends to a JSON array kept under PUSH_MESSAGES, starting from "[]" when nothing is
        // stored. For example, a stored array of two messages is decoded, copied into a
        // length-three array with the new message last, and re-encoded.
        String ser = prefs.getString(PUSH_MESSAGES, "[]");
        PushMessage[] pushMsgs = Lanravo.GSON.fromJson(ser, PushMessage[].class);
        PushMessage[] newArray = new PushMessage[pushMsgs.length + 1];
        for (int i = 0; i < pushMsgs.length; i++) {
            newArray[i] = pushMsgs[i];
        }
        newArray[pushMsgs.length] = pushMessage;
        prefs.edit().putString(PUSH_MESSAGES, Lanravo.GSON.toJson(newArray)).apply();
    }

    /**
     * Get all the saved push notifications
     */
    public PushMessage[] getPushMessages() {
        // Reading consumes the queue: the stored array is decoded and then the key is removed. A
        // second call returns an empty array until savePushMessage adds more.
        String ser = prefs.getString(PUSH_MESSAGES, "[]");
        PushMessage[] pushMsgs = Lanravo.GSON.fromJson(ser, PushMessage[].class);
        prefs.edit().remove(PUSH_MESSAGES).apply();
        return pushMsgs;
    }

    /**
     * Get the map of setting keys to their values
     */
    public Map<String, String> getSettings() {
        // Settings are a flat JSON object of string keys to string values. A missing entry decodes
        // from "{}" to an empty map, so getSetting then falls back to defaults.
        String ser = prefs.getString(SETTINGS, "{}");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return (Map<String, String>) new Gson().fromJson(ser, type);
    }

    /**
     * Get the value for a setting. The setting's default value if no value stored
     */
    public String getSetting(GameSetting setting) {
        // For example, if the stored map lacks the setting's key, the setting's own default value
        // is returned instead of null.
        String returnStr = getSettings().get(setting.getKey());
        return returnStr == null ? setting.getDefaultValue() : returnStr;
    }

    /**
     * Replace all stored settings
     */
    public void updateSettings(SettingCell[] newSettings) {
        // The previous map is discarded rather than merged, so a key absent from newSettings
        // disappears. If a key repeats in the array, its last value wins.
        Map<String, String> map = new HashMap<>();
        for (SettingCell s : newSettings) {
            map.put(s.getKey(),s.getValue());
        }
        Gson gson = new Gson();
        prefs.edit().putString(SETTINGS, gson.toJson(map)).apply();
    }

    public void updateReplaySettings(ReplaySettings replaySettings) {
        // Replaces the whole replay settings object. getReplaySetting returns null until this has
        // been called once.
        String ser = Lanravo.GSON.toJson(replaySettings);
        prefs.edit().putString(CURRENT_REPLAY_SETTING, ser).apply();
        Timber.d("Replay settings updated");
    }

    public ReplaySettings getReplaySetting() {
        ReplaySettings replaySettings = null;
        String ser = prefs.getString(CURRENT_REPLAY_SETTING, null);
        if (ser != null) {
            replaySettings = Lanravo.GSON.fromJson(ser, ReplaySettings.class);

        }

        return replaySettings;
    }


    /**
     * The Z and cash counters are separate int keys, chosen by getCurrentPlayAgainKey from the isZ
     * flag.
     */
    private void setPlayAgainNumber(boolean isZ, int number) {
        prefs.edit().putInt(getCurrentPlayAgainKey(isZ), number).apply();
    }

    private String getCurrentPlayAgainKey(boolean isZ) {
        return isZ ? PLAY_AGAIN_CURRENT_NUMBER_Z : PLAY_AGAIN_CURRENT_NUMBER_CASH;
    }


    /**
     * Reset the play again number
     */
    public void resetPlayAgain() {
        // Both counters are set to 0 in two separate apply calls.
        setPlayAgainNumber(true, 0);
        setPlayAgainNumber(false, 0);
    }


    public void addPlayAgain(boolean isZ) {
        // Reads the current count and stores one more, for example 2 becomes 3. Read and write are
        // separate preference operations.
        int current = getPlayAgainNumber(isZ);
        setPlayAgainNumber(isZ, ++current);
    }

    /**
     * Returns the max play again number for VS Z or Cash
     */
    public int getMaxPlayAgainNumber(boolean isZ) {
        // Picks the Z or cash limit from the settings map, falling back to its default. A value
        // that is not an integer string makes Integer.valueOf throw NumberFormatException.
        String tempResult = getSetting(
                isZ ? GameSetting.VERSUS_MAX_PLAY_AGAIN_Z : GameSetting.VERSUS_MAX_PLAY_AGAIN_CASH);

        return Integer.valueOf(tempResult);
    }

    public int getPlayAgainNumber(boolean isZ) {
        // An unset counter reads as 0, which is also what resetPlayAgain stores.
        int current = prefs.getInt(getCurrentPlayAgainKey(isZ), 0);
        return current;
    }


    public Boolean getPushTokenState() {
        // Reads false both when false was saved and when nothing was saved;
        // notificationSettingChosen tells these two cases apart.
        boolean pushTokenState = prefs.getBoolean(PUSH_TOKEN_IS_SAVED, false);
        return pushTokenState;
    }

    public void savePushTokenState(Boolean saved) {
        //prevent null from causing crashes silently
        if (saved != null)
            prefs.edit().putBoolean(PUSH_TOKEN_IS_SAVED, saved).apply();
    }

    public boolean notificationSettingChosen() {
        // True once savePushTokenState has stored any non-null value, whether true or false.
        return prefs.contains(PUSH_TOKEN_IS_SAVED);
    }

    public FriendInvitation getFriendInvitation() {
        FriendInvitation fv = null;
        // Returns null until saveFriendInvitation has stored an invitation; otherwise the JSON is
        // decoded back into a FriendInvitation.
        String ser = prefs.getString(FRIEND_INVITATION, null);
        if (ser != null) {
            fv = Lanravo.GSON.fromJson(ser, FriendInvitation.class);
        }
        return fv;
    }

    public void saveFriendInvitation(FriendInvitation fv) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(FRIEND_INVITATION, Lanravo.GSON.toJson(fv)).apply();
        editor.apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearPrefs() {
        // Reads the three values to keep before wiping, because clear() removes every key in the
        // file.
        String previousServerUrl = prefs.getString(SERVER_URL, null);
        String previousGameId = prefs.getString(GAME_ID, null);
        String previousOrientation = prefs.getString(ORIENTATION, null);
        // Commits synchronously so the clear is written before the kept values go in. Re-putting a
        // null value removes that key, so a value that was absent before stays absent.
        prefs.edit().clear().commit();
        prefs.edit().putString(SERVER_URL, previousServerUrl).putString(GAME_ID, previousGameId)
                .putString(ORIENTATION, previousOrientation).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public synchronized void clearPrefsExceptGrantInfo() {
        // Saves the grant and its timestamp before clearPrefs, then writes them back. The method
        // is synchronized so concurrent calls do not interleave their clears and restores.
        String previousGrant = prefs.getString(OAUTH_GRANT, "");
        long previousGrantTimeStamp = prefs.getLong(GRANT_TIMESTAMP, 0);

        clearPrefs();

        prefs.edit().putString(OAUTH_GRANT, previousGrant).putLong(GRANT_TIMESTAMP,
                previousGrantTimeStamp).commit();
    }

    public void setServerUrl(String serverUrl) {
        prefs.edit().putString(SERVER_URL, serverUrl).apply();
    }

    public String getServerUrl() {
        // Resolution order, for example: no stored URL and no lanravo_server_url meta-data, with
        // lanravo_production set to "true", gives the production URL. If lanravo_production is
        // missing, parseBoolean(null) is false and the sandbox URL is used. The result is never
        // null.
        String serverUrl = prefs.getString(SERVER_URL, null);
        if (serverUrl == null || "".equals(serverUrl)) {
            serverUrl = getMetadata(METADATA_SERVER_URL);
            if (serverUrl == null || "".equals(serverUrl)) {
                serverUrl = Boolean.parseBoolean(getProductionValue()) ?
                        LANRAVO_PRODUCTION_URL : LANRAVO_SANDBOX_URL;
            }
        }
        return serverUrl;
    }

    public String getEnvironmentName() {
        String name;
        try {
            // A stored URL that does not parse lands in the catch below and is reported as Custom.
            URL currentUrl = new URL(getServerUrl());
            String currentHost = currentUrl.getHost().toLowerCase();
            URL productionUrl = new URL(LANRAVO_PRODUCTION_URL);
            String productionHost = productionUrl.getHost().toLowerCase();
            URL sandboxUrl = new URL(LANRAVO_SANDBOX_URL);
            String sandboxHost = sandboxUrl.getHost().toLowerCase();
            URL stagingUrl = new URL(LANRAVO_STAGING_URL);
            String stagingHost = stagingUrl.getHost().toLowerCase();

            // Hosts are matched by suffix, so a subdomain such as game.ts.lanravo.com still counts
            // as Production. Production is tested first, so its order matters only if suffixes
            // overlap.
            if (currentHost.endsWith(productionHost)) {
                name = LANRAVO_PRODUCTION_NAME;
            } else if (currentHost.endsWith(sandboxHost)) {
                name = LANRAVO_SANDBOX_NAME;
            } else if (currentHost.endsWith(stagingHost)) {
                name = LANRAVO_STAGING_NAME;
            } else {
                // Any host matching none of the three suffixes is Custom. The QA URL is one such
                // host: qa.lanravo.com ends with none of ts, sandbox or staging.
                name = LANRAVO_CUSTOM_NAME;
            }

        } catch (MalformedURLException e) {
            Timber.e("Could not determine environment name", e);
            name = LANRAVO_CUSTOM_NAME;
        }
        return name;
    }

    public boolean isProductionEnvironment() {
        return getEnvironmentName().equals(LANRAVO_PRODUCTION_NAME);
    }

    public boolean isCustomEnvironment() {
        return getEnvironmentName().equals(LANRAVO_CUSTOM_NAME);
    }

    public String getLanravoGameUrl() {
        String url = getServerUrl();

        if (url.equals(LANRAVO_PRODUCTION_URL)) {
            try {
                URI uri = new URI(url);
                url = uri.getScheme() + "://" + getGameId() + "." + uri.getHost();
            } catch (URISyntaxException e) {
                Timber.e("Could not parse " + url, e);
            }
        } else if (url.equals(LANRAVO_STAGING_URL) || url.equals(LANRAVO_QA_URL)) {
            try {
                URI uri = new URI(url);
                url = uri.getScheme() + "://" + getGameId() + ".ts." + uri.getHost();
            } catch (URISyntaxException e) {
                Timber.e("Could not parse " + url, e);
            }
        }

        return url;
    }

    public String getLanravoPaymentUrl() {
        URI  uri = null;
        String url = getServerUrl();
        if (!LANRAVO_SANDBOX_URL.equalsIgnoreCase(url)) {
            try {
                uri = new URI(url);
                url = uri.getScheme() + "://payment." + uri.getHost();
            } catch (URISyntaxException e) {
                Timber.e("Could not parse " + url, e);
            }
        }


        return url;
    }

    public void setOrientation(String orientation) {
        prefs.edit().putString(ORIENTATION, orientation).apply();
    }

    public String getOrientation() {
        // Like the game ID, an empty stored orientation falls back to the lanravo_orientation
        // meta-data.
        String orientation = prefs.getString(ORIENTATION, null);
        if (orientation == null || "".equals(orientation)) {
            orientation = getMetadata(METADATA_ORIENTATION);
        }
        return orientation;
    }

    public void applyOrientation(Activity activity) {
        String orientation = getOrientation();
        // A null or unrecognized orientation requests nothing, leaving the activity's existing
        // orientation in place.
        if (LANRAVO_ORIENTATION_LANDSCAPE.equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (LANRAVO_ORIENTATION_PORTRAIT.equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isPortraitOrientation() {
        return LANRAVO_ORIENTATION_PORTRAIT.equalsIgnoreCase(getOrientation());
    }

    public String getOTAVersion() {
        // A stored OTA version overrides the manifest value, and an empty stored value counts as
        // unset.
        String otaVersion = prefs.getString(OTA_VERSION, null);
        if (otaVersion == null || "".equals(otaVersion)) {
            otaVersion = getManifestOTAVersion();
        }
        return otaVersion;
    }

    public String getManifestOTAVersion() {
        return getMetadata(METADATA_OTA_VERSION);
    }

    public String getProductionValue() {
        return getMetadata(METADATA_PRODUCTION);
    }

    public Boolean isExitAllowed() {
        // The meta-data value is turned into a string and parsed, so a missing key or anything
        // other than "true" (ignoring case) gives false. The same holds for isUnity and
        // checksDisabled.
        return Boolean.parseBoolean(getMetadata(METADATA_ALLOW_EXIT));
    }

    public Boolean isUnity() {
        return Boolean.parseBoolean(getMetadata(METADATA_IS_UNITY));
    }

    public Boolean checksDisabled() {
        return Boolean.parseBoolean(getMetadata(METADATA_DISABLE_CHECKS));
    }

    public String getGameActivityClassName() {
        return getMetadata(METADATA_GAME_ACTIVITY);
    }

    public String getGameActivityPackageName() {
        return context.getPackageName();
    }

    public String getExitActivityClassName() {
        return getMetadata(METADATA_EXIT_ACTIVITY);
    }

    public String getSenderId() {
        return getReferencedMetadata(METADATA_GCM_SENDER_ID);
    }

    /**
     * Any meta-data type becomes a string through String.valueOf, so a boolean or number in the
     * manifest arrives as "true" or "42". A missing key or missing metaData bundle gives null.
     */
    private String getMetadata(String key) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_META_DATA;
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(packageName, flags);

            if (ai.metaData != null) {
                Object obj = ai.metaData.get(key);
                if (obj != null) {
                    value = String.valueOf(obj);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not get metadata with name " + key);
        }
        return value;
    }

    /**
     * Expects the meta-data entry to be a resource reference and reads it as an int ID, which is
     * then resolved to a string resource. A missing key reads as 0, and the resulting lookup
     * failure is caught by the catch below, which returns null.
     */
    private String getReferencedMetadata(String key) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_META_DATA;
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(packageName, flags);

            if (ai.metaData != null) {
                int refID = ai.metaData.getInt(key);

                String senderID = context.getString(refID);
                return senderID;
            }

        } catch (Exception e) {
            Timber.e(e, "Could not get metadata with name " + key);
        }
        return value;
    }

    public OAuthApi.Grant getGrant() {
        OAuthApi.Grant grant = null;
        String ser = prefs.getString(OAUTH_GRANT, null);
        if (ser != null) {
            grant = Lanravo.GSON.fromJson(ser, OAuthApi.Grant.class);
        }
        return grant;
    }

    public void updateGrant(OAuthApi.Grant grant, long timestamp) {
        String ser = Lanravo.GSON.toJson(grant);
        // Uses commit so the grant and its timestamp reach storage together before the method
        // returns.
        prefs.edit()
                .putString(OAUTH_GRANT, ser)
                .putLong(GRANT_TIMESTAMP, timestamp)
                .commit();
    }

    public void clearGrant() {
        // Removes both keys in one synchronous commit, so getGrant returns null and getGrantTime
        // returns 0 afterwards.
        prefs.edit()
                .remove(OAUTH_GRANT)
                .remove(GRANT_TIMESTAMP)
                .commit();
    }

    public String getAcceptLanguage() {
        // Returns only the language part of the default locale, for example "en" for en_US, with
        // no region.
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }


    public String getApplicationVersion() {
        String version = "";
        try {
            // Returns the manifest versionName, or "" if the package lookup fails.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static synchronized LanravoPreferences instance(Context context) {
        // Only the first Context is kept, so later calls get the same instance whatever context
        // they pass. Every call, including repeat calls, still passes its own context to
        // PushRoutingService.registerLifeCycleMonitor.
        if (sInstance == null) {
            sInstance = new LanravoPreferences(context);
        }

        PushRoutingService.registerLifeCycleMonitor(context);
        return sInstance;
    }

}
