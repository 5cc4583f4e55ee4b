package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.AppUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lanravo exposes static methods to launch the tournament flow, to start and abort matches and to report scores.
 */
public class Lanravo {
  public static final String TAG = "LANRAVO";
  public static boolean mIsLanravoLaunched = false;
  public static boolean calledStartMatch = false;

  private static class HeartbeatState {
    String heartbeatStatus;
    boolean enabled;
    Integer heartbeatSeconds;
    long lastHeartbeatTime;

    HeartbeatState(Activity activity) {
      LanravoPreferences preferences = LanravoPreferences.instance(activity);
      this.heartbeatStatus = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
      // "OFF" always disables heartbeats. "CASH" enables them only for a cash tournament and then
      // needs a current tournament. Any other status enables them.
      this.enabled = (!"CASH".equals(this.heartbeatStatus) || LanravoContext.getCurrentTournament()
          .isCash()) && !"OFF".equals(this.heartbeatStatus);
      // HEARTBEAT_SECONDS must hold a parsable integer. A null or non-numeric setting throws
      // NumberFormatException here.
      this.heartbeatSeconds = Integer.parseInt(preferences.getSetting(GameSetting.HEARTBEAT_SECONDS));
      // Starting at zero makes the first score update of a match send at once.
      this.lastHeartbeatTime = 0;
    }

    boolean isIntervalElapsed(long currentTime) {
      // The interval is compared in milliseconds. With 30 seconds, a send is due once 30000 ms
      // have passed since the last one.
      return currentTime - heartbeatPreferences.lastHeartbeatTime >= heartbeatPreferences.heartbeatSeconds * 1000;
    }
  }

  /**
   * This is null between matches. It is built on the first score update and reset in
   * finalizeMatch, so each match reads the settings again.
   */
  private static HeartbeatState heartbeatPreferences;

  /**
   * Java field names map to lower-case underscore JSON keys, so reportedAt becomes reported_at.
   */
  public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
  private static final String METADATA_SERVER_URL = ".server_url";
  public static final int START_LANRAVO_CODE = 2455;

  static {
    // Registering Models with LanravoDBHelper
    LanravoDBHelper.register(Match.class, Player.class);
  }

  /**
   * Not meant to be instantiated; all members are static.
   */
  Lanravo() {
    throw new RuntimeException("Lanravo is intended to be used statically");
  }

  /**
   * Aborts the player's current match and hands it over to PLOWActivity.
   *
   * @param activity current activity displaying the game
   */
  public static void abortMatch(final Activity activity) {
    // startActivityForResult is called on the UI thread, so this is safe to call from a game
    // thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ReplayUtil.stopReplay();
        Intent myIntent = new Intent(activity, PLOWActivity.class);
        myIntent.putExtra("plow_type", PLOWActivity.CANCEL_MATCH);
        // The match is put into the intent before finalizeMatch clears it from LanravoContext.
        myIntent.putExtra("plow_match", LanravoContext.getCurrentMatch());
        myIntent.putExtra("plow_start_match", calledStartMatch);
        activity.startActivityForResult(myIntent, START_LANRAVO_CODE);
        finalizeMatch();
      }
    });
  }

  private static void finalizeMatch() {
    LanravoContext.clearCurrentMatch();
    calledStartMatch = false;
    heartbeatPreferences = null;
  }

  /**
   * @return The rules of the current match as a map of rule name to rule value
   */
  public static Map<String, String> getMatchRules() {
    Map<String,String> ruleMap = new HashMap<>();
    Match match = LanravoContext.getCurrentMatch();
    // If two rules share a name, the later one wins. A current match is required here.
    for(Tournament.Rule rule : match.getRules()) {
      ruleMap.put(rule.getName(), rule.getValue());
    }
    return ruleMap;
  }

  //Helper to get Metadata from the application info
  private static String getMetadata(String key, Activity activity) {
    // The result is null when the key is absent, the app has no metadata or the package lookup
    // fails. Non-string values are converted with String.valueOf.
    String result = null;
    try {
      ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if(ai.metaData != null) {
        Object o = ai.metaData.get(key);
        if (o != null) {
          result = String.valueOf(o);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Timber.e(e, "Could not get metadata with name " + key);
    }
    return result;
  }

  /**
   * Get the random instance belonging to the current match
   *
   * @return a random instance
   */
  public static LanravoRandom getRandom() {
    Match match = LanravoContext.getCurrentMatch();
    return LanravoRandomUtils.getInstance(match).getRandom();
  }

  private static String getServerUrl(Activity activity) {
    String url = getMetadata(METADATA_SERVER_URL, activity);
    // A missing or empty URL falls back on lanravo_production. An absent or non-"true" flag parses
    // as false and selects the sandbox.
    if(url == null || "".equals(url)) {
      String isProduction = getMetadata("lanravo_production", activity);
      if(Boolean.parseBoolean(isProduction)) {
        url = "https://ts.platform.example";
      }
      else {
        url = "https://sandbox.platform.example";
      }
    }

    return url;
  }

  /**
   * @return true if a match is in progress, false otherwise
   */
  public static boolean isMatchInProgress() {
    return LanravoContext.getCurrentMatch() != null;
  }

  /**
   * Checks the app's environment and opens the welcome screen (on errors, first launch
   * or missing grant) or the home screen. The result is delivered to
   * Activity.onActivityResult with request code START_LANRAVO_CODE.
   *
   * @param activity current activity displaying the game
   */
  public static void launch(final Activity activity) {
    // This is set at once, before the queued runnable runs.
    mIsLanravoLaunched = true;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ArrayList<String> errors = AppUtils.checkVariables(activity);
        boolean emulator = AppUtils.isEmulator();

        // The environment and version checks run only when the configuration variables passed.
        if (errors.size() == 0) {
          if (AppUtils.checkEnvironment(activity)) {
            return;
          }
          AppUtils.checkAppCodeVersion(activity);
        }

        Class<?> nextClass = HomeActivity.class;
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity);

        // Errors, a first launch or no stored grant all route to the welcome screen instead of
        // home.
        if (errors.size() > 0 || userPrefs.isFirstLaunch() || prefs.getGrant() == null) {
          nextClass = WelcomeActivity.class;
        }

        // The current server, game and SDK version are recorded on each launch.
        prefs.setLastKnownServerUrl(prefs.getServerUrl());
        prefs.setLastKnownGameId(prefs.getGameId());
        prefs.setLastKnownVersionCode(BuildConfig.VERSION_NAME);

        Intent myIntent = new Intent(activity, nextClass);
        if (errors.size() > 0) {
          myIntent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
        }
        if (emulator) {
          myIntent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }
        activity.startActivityForResult(myIntent, START_LANRAVO_CODE);
      }
    });
  }

  /**
   * Call this method anywhere to register the Lanravo Push Token.
   *
   * @param context
   * @param pushToken
   *     the push token to register
   */
  public static void registerPushToken(Context context, String pushToken) {
    PushRegistrationService.register(context, pushToken);
  }

  /**
   * Report the score of play.
   *
   * @param activity
   *     current activity displaying the game
   * @param score
   *     player's score
   */
  public static void reportScore(final Activity activity, final BigDecimal score) {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ReplayUtil.stopReplay();

        Intent myIntent = new Intent(activity, PLOWActivity.class);
        // Lets the receiving side unparcel the Match extra with the right class loader.
        myIntent.setExtrasClassLoader(Match.class.getClassLoader());
        myIntent.putExtra("plow_type", PLOWActivity.SUBMIT_SCORE);
        // Sent as a string so the BigDecimal value arrives without floating-point rounding.
        myIntent.putExtra("score", score.toString());
        myIntent.putExtra("plow_match", LanravoContext.getCurrentMatch());
        myIntent.putExtra("plow_start_match", calledStartMatch);
        activity.startActivityForResult(myIntent, START_LANRAVO_CODE);

        finalizeMatch();
      }
    });
  }

   private static boolean shouldBlockDevice(Activity activity) {
    String url = getServerUrl(activity);
    return "https://ts.platform.example".equals(url);
   }

  /**
   * Start a Lanravo match
   *
   * @param activity
   *     current activity displaying the game
   */
  public static void startMatch(Activity activity) {
    // abortMatch and reportScore forward this flag to PLOWActivity.
    calledStartMatch = true;
    ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(),
        LanravoContext.getCurrentTournament());
  }

  /**
   * This should only be called when the user's score changes. If heartbeats are
   * enabled, the score is sent to the server at most once per configured interval.
   *
   * @param activity
   * @param currentScore
   *     the user's current score
   */
  public static void updatePlayersCurrentScore(final Activity activity, final BigDecimal currentScore) {
    if(heartbeatPreferences == null) {
      heartbeatPreferences = new HeartbeatState(activity);
    }
    // When disabled, nothing is sent and no timestamp is recorded.
    if (heartbeatPreferences.enabled) {
      final long now = new Date().getTime();
      if (heartbeatPreferences.isIntervalElapsed(now)) {
        final ApiClient apiClient = ApiClient.getInstance(activity);
        final UserApi.HeartbeatScore heartbeat = new UserApi.HeartbeatScore();
        heartbeat.score = currentScore;
        heartbeat.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();
        final LanravoUserPreferences userPreferences =
            LanravoUserPreferences.instance(activity);
        // This needs a current match that contains a player for the stored user. The request runs
        // asynchronously and its result is ignored.
        apiClient.user()
            .createHeartbeatScore(userPreferences.getUser().getId(),
                                   LanravoContext.getCurrentMatch().getId(),
                                   LanravoContext.getCurrentMatch().getPlayerByUser(userPreferences.getUser()).getId(),
                                   heartbeat, new Callback<Heartbeat>() {
                      @Override public void success(Heartbeat heartbeat, Response response) {
                      }
                      @Override public void failure(RetrofitError retrofitError) {
                      }
                    });
        // The timestamp moves forward whatever the request's outcome, so a failed send is not
        // retried before the next interval.
        heartbeatPreferences.lastHeartbeatTime = now;
      }
    }
  }
}
