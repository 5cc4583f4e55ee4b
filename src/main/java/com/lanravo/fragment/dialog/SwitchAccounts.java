/*
 * Login form for switching to another account. Confirm sends the typed username and password to
 * apiClient.login; a failure shows SignInErrorDialog. A success fetches the user with the callback
 * built by mUserCallback. That callback checks the user in, sends tracking events in production,
 * clears the local database file if it exists, and stores the new user. It then restarts
 * HomeActivity and resets tutorials one second later. Cancel either exits or dismisses, depending
 * on the flag set through setExitOnCancel. The API objects and preferences used by all of these
 * are obtained in onAttach.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class SwitchAccounts extends OverlayDialogFragment {

    private ApiClient apiClient;

    private UserApi userApi;

    private LanravoUserPreferences prefs;

    private EditText username;

    private EditText password;

    // whether or not to exit lanravo should the user
    // press the cancel button
    private boolean exitOnCancel;

    /**
     * Looks for a "lanravo.db" file in the app's database directory, so clearDB runs only when
     * that file is present.
     */
    private boolean checkDatabase(FragmentActivity activity) {
        File dbFile = activity.getApplicationContext().getDatabasePath("lanravo.db");

        return dbFile.exists();
    }

    private Callback<User> mUserCallback(final FragmentActivity activity) {
        // Captured when the callback is built, which happens after login succeeds, and used later
        // to show the error dialog.
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<User>() {
            @Override
            public void failure(RetrofitError error) {
                placeholderToast("Failed to retrieve user data!");

                // Shown in addition to the toast, through the fragment manager captured above.
                GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true).show(fragmentManager);
            }

            @Override
            public void success(User user, Response response) {
                // notify the backend that the user has logged in
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(activity) {

                    @Override
                    public void failure(LanravoError lanravoError) {
                        Timber.e("getUserCheckin failure");
                    }

                    @Override
                    public void success(Response response) {
                        onCheckinSuccess(response);
                    }

                    public void onCheckinSuccess(Response response) {
                        Timber.i("getUserCheckin success");
                    }
                });

                // In production the tracker is set up and an identity event is sent with an empty
                // id. A second event with the new user's id is sent after the user is stored.
                if (LanravoPreferences.instance(activity).isProductionEnvironment()) {
                    TrackManager.initTracker(activity.getApplicationContext());
                    TrackManager.sendIdentityLinkEvent("");
                }

                // clear the previous account's local database
                if (checkDatabase(activity)) {
                    // Runs before prefs.updateUser, so the old data is cleared before the new
                    // account's user is saved.
                    LanravoDBHelper.getInstance(activity).clearDB();
                }

                prefs.updateUser(user);

                prefs.setFirstLaunch(false);

                if (LanravoPreferences.instance(activity).isProductionEnvironment()) {
                    TrackManager.sendIdentityLinkEvent(user.getId());
                }

                Intent intent = new Intent(activity, HomeActivity.class);
                intent.putExtra("hide_welcome_screen", true);
                // HomeActivity starts with the welcome screen hidden, and the added flags clear
                // the existing activity stack.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));

                // Runs 1000 ms later on a Handler for the current thread. It gets its context from
                // HomeActivity.getHomeActivity() rather than from the captured activity.
                new Handler().postDelayed(new Runnable() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run() {
                        LanravoModule.resetTutorialsForLogin(
                            HomeActivity.getHomeActivity().getApplicationContext());
                    }
                }, 1000);

            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set here so the click handlers and callbacks created in onCreateView can use them.
        prefs = LanravoUserPreferences.instance(activity);
        apiClient = ApiClient.getInstance(activity);
        userApi = apiClient.user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View dialog = inflater.inflate(R.layout.fragment_switch_accounts, container, false);

        username = byId(dialog, R.id.user_login);
        password = byId(dialog, R.id.user_password);

        Button confirmBtn = byId(dialog, R.id.login);
        Button cancelBtn = byId(dialog, R.id.cancel);

        // Captured when the view is created and used to show SignInErrorDialog if login fails.
        final FragmentManager fragmentManager = getFragmentManager();

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userLogin = username.getText().toString();
                String userPass = password.getText().toString();
                // The activity is captured at click time, and both callbacks below are bound to
                // it.
                final FragmentActivity activity = getActivity();

                apiClient.login(userLogin, userPass, new LanravoCallback(activity, false, false) {

                    @Override
                    public void failure(LanravoError lanravoError) {
                        SignInErrorDialog.newInstance().show(fragmentManager, SignInErrorDialog.SIGN_IN_ERROR_DIALOG_KEY);
                    }

                    @Override
                    public void success(Object result) {
                        // The user is fetched only after login succeeds; everything that follows
                        // happens in mUserCallback.
                        userApi.getUser(mUserCallback(activity));
                    }

                });

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set through setExitOnCancel; when true, cancelling exits Lanravo instead of
                // returning to the previous screen.
                if (exitOnCancel) {
                    GameUtils.exitLanravo(getActivity());
                } else {
                    dismiss();
                }
            }
        });
        return dialog;
    }

    /**
     * Must be called before cancel is pressed to take effect; the field is false unless set.
     */
    public void setExitOnCancel(boolean exitOnCancel) {
        this.exitOnCancel = exitOnCancel;
    }

}
