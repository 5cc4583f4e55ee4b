package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.User;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Signs in a Lanravo user by authenticating them with provided credentials.
 */
public class SignInFragment extends OverlayDialogFragment {

    /**
     * The tag doubles as the fragment-manager tag used by show().
     */
    private static final String TAG = SignInFragment.class.getSimpleName();

    EditText mUsername;
    EditText mPassword;

    private LanravoUserPreferences mPrefs;
    /**
     * ApiClient, which is used herein to obtain a user profile, by providing login credentials.
     */
    private ApiClient mApi;
    private UserApi mUserApi;

    public static void show(FragmentManager fm) {
        // A null manager makes show() do nothing instead of failing.
        if (fm != null) {
            // initialize and display this Dialog Fragment
            SignInFragment fragment = new SignInFragment();
            fragment.show(fm, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        mApi = ApiClient.getInstance(activity);
        mUserApi = mApi.user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final FragmentActivity hostActivity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        setFullscreen(true);

        View layout = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // initialize the background image view
        ImageView background = byId(layout, R.id.skz_sign_in_bg);
        Picasso.with(getActivity())
                .load(R.drawable.bg_app)
                .fit()
                .into(background);

        mUsername = byId(layout, R.id.sign_in_username);
        mPassword = byId(layout, R.id.sign_in_password);

        final Button signIn = byId(layout, R.id.sign_in);
        TextView forgotPassword = byId(layout, R.id.sign_in_forgot_password);
        forgotPassword.getPaint().setFlags(forgotPassword.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // set on click listeners
        signIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // retrieve login credential values from the form values provided on button click
                final String username = mUsername.getText().toString();
                final String password = mPassword.getText().toString();

                // Disabled while the login is in flight to block duplicate submissions. It is
                // re-enabled only on failure, because success leaves this screen.
                signIn.setEnabled(false);
                mApi.login(username, password, new LanravoCallback<Object>(hostActivity, false, false) {

                    @Override
                    public void failure(LanravoError error) {
                        SignInErrorDialog.newInstance().show(fragmentManager, "sign_in_error_dialog");
                        signIn.setEnabled(true);
                    }

                    @Override
                    public void success(Object response) {

                        //If Active User who logged out has not been cleared out of DB yet
                        if (mPrefs.getUser() != null && !(mPrefs.getUser().getUsername().equals(username))) {
                            LanravoDBHelper.getInstance(hostActivity).clearDBOnExists();
                        }

                        // retrieve user profile associated with the authenticated user account
                        mUserApi.getUser(mUserCallback(hostActivity));
                    }

                });
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //When user clicks forgot password button it opens dialog
                ForgotLoginDialog.newInstance()
                        .show(fragmentManager, "forgot_login_dialog");
            }
        });

        FragmentActivity activity = getActivity();
        // Forces the soft keyboard open when the form appears, and the success path toggles it
        // again. Both calls use toggleSoftInput, which flips the keyboard's current state.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return layout;
    }


    /**
     * Callback that is scoped to this fragment, which is invoked after the user profile has been retrieved, to
     * handle authenticating the user with the retrieved user profile.
     *
     * @param host hosting context
     * @return a callback scoped to this fragment, which is invoked after the user profile is retrieved
     */
    private LanravoCallback<User> mUserCallback(final FragmentActivity host) {
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<User>(host, false, false) {
            @Override
            public void success(User user) {
                // Tracking is initialised and the identity event is sent only in the production
                // environment.
                if (LanravoPreferences.instance(host).isProductionEnvironment()) {
                    TrackManager.initTracker(host.getApplicationContext());
                    TrackManager.sendIdentityLinkEvent(user.getId());
                }

                // The user is stored before check-in and navigation, so HomeActivity reads the new
                // user.
                mPrefs.updateUser(user);

                // Check-in results are only logged. Sign-in continues whether check-in succeeds or
                // fails.
                mUserApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(host) {
                    @Override
                    public void failure(LanravoError error) {
                        Timber.e("getUserCheckin failure");
                    }

                    @Override
                    public void success(Response response) {
                        Timber.i("getUserCheckin success");
                    }
                });

                //When user logs in he shouldn't get welcome screen again.
                LanravoUserPreferences.instance(host).setSeenMainTutorial(true);

                // mark the first launch as done
                LanravoUserPreferences.instance(host).setFirstLaunch(false);

                // run this logic only if the host activity is available
                if (host != null) {
                    // toggle the soft keyboard after successful sign in
                    // Uses host rather than getActivity(), which is null once the fragment has
                    // detached.
                    InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    Intent mHomeIntent = new Intent(host, HomeActivity.class);

                    // indicator so that the HomeActivity does not re-inflate the WelcomeActivity upon
                    // sign in
                    mHomeIntent.putExtra("hide_welcome_screen", true);

                    // indicator that the user has just logged in
                    mHomeIntent.putExtra("USER_DID_LOGIN", true);

                    // finish the WelcomeActivity so it is removed from the back stack
                    if (host instanceof WelcomeActivity) {
                        host.finish();
                    }
                    host.startActivity(mHomeIntent);
                }
            }

            @Override
            public void failure(LanravoError error) {
                GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true)
                        .show(fragmentManager);
                View root = getView();
                if (root != null) {
                    root.findViewById(R.id.sign_in).setEnabled(true);
                }
            }
        };
    }

}
