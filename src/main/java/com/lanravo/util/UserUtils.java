/*
 * Refetches the current user from the API and, on success, stores it in LanravoUserPreferences and
 * posts a UserUpdateEvent on the shared bus. The two entry points differ only in the callback
 * type. updateUser uses LanravoCallback, which needs the context to be a FragmentActivity.
 * silentUpdateUser uses a plain Retrofit Callback and works from any Context. Failures are only
 * logged.
 */
package com.lanravo.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.User;
import com.lanravo.model.events.UserUpdateEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import timber.log.Timber;

public class UserUtils {
  public static void updateUser(final Context context) {
    // The cast throws ClassCastException if the caller passes a Context that is not a
    // FragmentActivity; use silentUpdateUser from services or application code.
    ApiClient.getInstance(context).user().getUser(new LanravoCallback<User>((FragmentActivity)context) {

      @Override
      public void success(User user) {
        storeUserAndNotify(user);
      }

      @Override
      public void failure(LanravoError lanravoError) {
        Timber.e("User update error", lanravoError);
      }

      void storeUserAndNotify(User user) {
        // The application context is used so the stored preferences do not hold on to the
        // activity; the event is posted only after storing, so subscribers read the new user.
        LanravoUserPreferences.instance(context.getApplicationContext()).updateUser(user);
        BusProvider.getInstance().post(new UserUpdateEvent());
      }
    });
  }

  public static void silentUpdateUser(final Context context) {
    ApiClient.getInstance(context).user().getUser(new Callback<User>() {
      @Override
      public void success(User user, Response response) {
        storeUserAndNotify(user, response);
      }

      @Override
      public void failure(RetrofitError error) {
        Timber.e("Silence Update User error", error);
      }

      void storeUserAndNotify(User user, Response response) {
        LanravoUserPreferences.instance(context.getApplicationContext()).updateUser(user);
        BusProvider.getInstance().post(new UserUpdateEvent());
      }
    });
  }
}
