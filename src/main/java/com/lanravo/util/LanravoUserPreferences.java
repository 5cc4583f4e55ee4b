package com.lanravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.User;

/**
 * The signed-in user's state: the stored user, the generated password of an account created
 * without one, and the per-user flags (first launch, tutorials and screens seen). It lives in the
 * same preferences file as LanravoPreferences, so the inherited clearPrefs() also resets the
 * user and these flags, keeping only the server, game and orientation.
 */
public class LanravoUserPreferences extends LanravoPreferences {

    /**
     * These names are the stored keys. Renaming one loses the value already saved on devices.
     */
    static final String USER = "user";
    static final String GENERATED_PASSWORD = "generated_password";
    static final String FIRST_LAUNCH = "first_launch";
    static final String SEEN_LEADERBOARDS = "seen_leaderboards";
    /**
     * A prefix followed by the leaderboard id, one flag per leaderboard, such as
     * "seen_leaderboard_complete_42". A null id gives the key "seen_leaderboard_complete_null".
     */
    static final String SEEN_LEADERBOARD_COMPLETE = "seen_leaderboard_complete_";
    static final String SEEN_LIVE_EVENT = "seen_live_event_";
    static final String SEEN_PLAY_AGAIN_PROMPT = "seen_play_again_prompt";
    static final String SEEN_TICKETZ = "seen_ticketz";
    static final String SEEN_TROPHIES = "seen_trophies";
    static final String SEEN_CASH_TUTORIAL = "seen_cash_tutorial";
    static final String SEEN_MAIN_TUTORIAL = "seen_main_tutorial";
    static final String HAS_SET_BIRTH_DATE = "has_set_birth_date";

    private static LanravoUserPreferences sInstance;

    private final SharedPreferences userPrefs;

    public LanravoUserPreferences(Context context) {
        super(context);
        // The file LanravoPreferences uses; the system hands out one shared instance per name.
        userPrefs = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
    }

    public static synchronized LanravoUserPreferences instance(Context context) {
        if (sInstance == null) {
            // Built from the application context, so the singleton holds no activity.
            sInstance = new LanravoUserPreferences(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return the stored user, or null when nobody is signed in
     */
    public User getUser() {
        String ser = userPrefs.getString(USER, null);
        // Deserialised on every call, so each call returns a new User. Changing it stores nothing
        // until updateUser.
        return ser != null ? Lanravo.GSON.fromJson(ser, User.class) : null;
    }

    /**
     * Stores the user and records its id as the current user id, which the JavaScript side reads
     * (LanravoPreferences.getCurrentUserId).
     */
    public void updateUser(User user) {
        if (user == null) {
            // apply() writes to disk in the background, but reads right after already see the new
            // value.
            userPrefs.edit().remove(USER).apply();
            // Also clears the current user id, so the JavaScript side stops seeing the previous
            // user.
            setCurrentUserId(null);
        } else {
            userPrefs.edit().putString(USER, Lanravo.GSON.toJson(user)).apply();
            setCurrentUserId(user.getId());
        }
    }

    /**
     * Signed in: a user and an OAuth grant with an access token are stored.
     */
    public boolean isLoggedIn() {
        OAuthApi.Grant grant = getGrant();
        // A user without a grant, or a grant without an access token, counts as signed out.
        return getUser() != null && grant != null && grant.accessToken != null;
    }

    /**
     * Writes the defaults of the per-user flags that have no value yet.
     */
    public void initLanravoPref() {
        // Checks the key itself: isFirstLaunch already defaults to true, so only contains() shows
        // whether the flag was ever written.
        if (!userPrefs.contains(FIRST_LAUNCH)) {
            setFirstLaunch(true);
        }
    }

    public String getGeneratedPassword() {
        return userPrefs.getString(GENERATED_PASSWORD, null);
    }

    public void setGeneratedPassword(String password) {
        userPrefs.edit().putString(GENERATED_PASSWORD, password).apply();
    }

    /**
     * True until the first launch has been completed (signed in, or the first results screen
     * shown).
     */
    public boolean isFirstLaunch() {
        // Defaults to true when nothing is stored, so a file reset by clearPrefs counts as a first
        // launch again.
        return userPrefs.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        userPrefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean hasSeenLeaderboard() {
        return userPrefs.getBoolean(SEEN_LEADERBOARDS, false);
    }

    public void setSeenLeaderboards(boolean seen) {
        userPrefs.edit().putBoolean(SEEN_LEADERBOARDS, seen).apply();
    }

    public boolean hasSeenLeaderboardComplete(String leaderboardId) {
        return userPrefs.getBoolean(SEEN_LEADERBOARD_COMPLETE + leaderboardId, false);
    }

    public void setSeenLeaderboardComplete(String leaderboardId) {
        userPrefs.edit().putBoolean(SEEN_LEADERBOARD_COMPLETE + leaderboardId, true).apply();
    }

    public boolean hasSeenLiveEvent(String tournamentId) {
        // Keyed like the leaderboard flags: the prefix plus the tournament id.
        return userPrefs.getBoolean(SEEN_LIVE_EVENT + tournamentId, false);
    }

    public void setSeenLiveEvents(String tournamentId) {
        userPrefs.edit().putBoolean(SEEN_LIVE_EVENT + tournamentId, true).apply();
    }

    public boolean hasSeenPlayAgainPrompt() {
        return userPrefs.getBoolean(SEEN_PLAY_AGAIN_PROMPT, false);
    }

    public void setHasSeenPlayAgainPrompt(boolean seen) {
        userPrefs.edit().putBoolean(SEEN_PLAY_AGAIN_PROMPT, seen).apply();
    }

    public boolean hasSeenTicketz() {
        return userPrefs.getBoolean(SEEN_TICKETZ, false);
    }

    public void setSeenTicketz(boolean seen) {
        userPrefs.edit().putBoolean(SEEN_TICKETZ, seen).apply();
    }

    public boolean hasSeenTrophies() {
        return userPrefs.getBoolean(SEEN_TROPHIES, false);
    }

    public void setSeenTrophies(boolean seen) {
        userPrefs.edit().putBoolean(SEEN_TROPHIES, seen).apply();
    }

    public void setSeenCashTutorial(boolean seen) {
        userPrefs.edit().putBoolean(SEEN_CASH_TUTORIAL, seen).apply();
    }

    public void setSeenMainTutorial(boolean seen) {
        userPrefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, seen).apply();
    }

    /**
     * Whether the user has given a birth date (the age check before claiming a Ticketz prize).
     */
    public boolean hasSetBirthDate() {
        return userPrefs.getBoolean(HAS_SET_BIRTH_DATE, false);
    }

    /**
     * Written by the age check (CaptureAgeFragment) once the user has given a birth date.
     */
    public void setHasSetBirthDate(boolean hasSetBirthDate) {
        userPrefs.edit().putBoolean(HAS_SET_BIRTH_DATE, hasSetBirthDate).apply();
    }
}
