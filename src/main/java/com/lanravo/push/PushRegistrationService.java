/*
 * Gets a push token, either passed in or fetched from InstanceID with the stored sender ID, and
 * registers it with the server for the stored user. Before registering, it asks the server to
 * delete any previously registered push IDs. The token is saved in preferences once before the
 * server call and again afterwards with the server-assigned id. A token that matches the saved one
 * and already has an id is not registered again. unregister works outside the service and deletes
 * the registered IDs asynchronously.
 */
package com.lanravo.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushRegistrationService extends IntentService {

  private static final String EXTRA_PUSH_TOKEN = "push_token";
  private LanravoPreferences prefGlobal;
  private LanravoUserPreferences prefs;
  private User user;

  public PushRegistrationService() {
    super("gcm");
  }

  /**
   * This method starts the service that will generate the device push token and register it with the
   * server.
   */
  public static void register(Context c) {
    register(c, null);
  }

  /**
   * A null token adds no extra, which makes onHandleIntent fetch one from InstanceID.
   */
  public static void register(Context c, String token) {
    Intent service = new Intent(c, PushRegistrationService.class);
    if (token != null) {
      service.putExtra(EXTRA_PUSH_TOKEN, token);
    }
    c.startService(service);
  }

  /**
   * Each delete runs through a Retrofit callback. Only a successful delete removes its ID locally
   * and stops the service. A failed delete keeps its ID for a later attempt.
   */
  public static void unregister(final Context c) {
    UserApi api = ApiClient.getInstance(c).user();
    final LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(c);
    final LanravoPreferences globalPrefs = LanravoPreferences.instance(c);
    User user = userPrefs.getUser();
    for (final String pushId : globalPrefs.getRegisteredPushIDS()) {
      api.deletePushToken(user.getId(), pushId, new Callback<Response>() {
        @Override
        public void failure(RetrofitError error) {
        }

        @Override
        public void success(Response result, Response response) {
          final LanravoPreferences prefs = LanravoPreferences.instance(c);
          prefs.removeRegisteredPushID(pushId);
          Intent pushRegService = new Intent(c, PushRegistrationService.class);
          c.stopService(pushRegService);
        }
      });
    }
    // The local token is cleared at once, without waiting for the delete callbacks.
    globalPrefs.clearPushToken();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefGlobal = LanravoPreferences.instance(this);
    prefs = LanravoUserPreferences.instance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String pushToken = null;

    user = prefs.getUser();

    // A token passed in through register always takes precedence over fetching a new one.
    if (intent.hasExtra(EXTRA_PUSH_TOKEN)) {
      pushToken = intent.getStringExtra(EXTRA_PUSH_TOKEN);
    } else {
      InstanceID gcm = InstanceID.getInstance(this);
      try {
        String senderId = prefGlobal.getSenderId();
        if (senderId != null) {
          pushToken = gcm.getToken(senderId, "GCM", null);
        } else {
          Log.w("Lanravo GCM", "Sender ID must be set in manifest as a string resource!");
        }
      } catch (Exception e) {
        Timber.e(e, "Failed to get push token!");
        pushToken = null;
      }
    }

    if (pushToken != null) {
      PushToken pt = prefGlobal.getPushToken();
      // Registration is skipped only when the token matches the saved one and already has a server
      // id.
      if (pt != null && pushToken.equals(pt.token) && pt.id != null) {
        Timber.d("Push token already registered.");
      } else {
        UserApi api = ApiClient.getInstance(this).user();
        // Old IDs are deleted asynchronously, so registration below does not wait for them to
        // finish.
        for (final String pushId : prefGlobal.getRegisteredPushIDS()) {
          api.deletePushToken(user.getId(), pushId, new Callback<Response>() {
            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void success(Response result, Response response) {
              prefGlobal.removeRegisteredPushID(pushId);
            }
          });
        }

        pt = new PushToken(pushToken);

        // Saved before the server call, so a failed registration still leaves the token stored
        // with a null id. The check above then retries it on the next run.
        prefGlobal.savePushToken(pt);

        try {
          // The server response supplies the id, and this token replaces the one saved just above.
          pt = ApiClient.getInstance(this).user().registerPushToken(user.getId(), pt);
          Timber.d("Push token registered: %s", pt.id);

          prefGlobal.savePushToken(pt);
        } catch (Exception e) {
          Timber.e(e, "Failed to register push token!");
        }
      }
    }
  }
}
