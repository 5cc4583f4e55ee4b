/*
 * Shows the account menu, choosing which entries are visible from the stored user, and routes
 * every tap through one click listener to a dialog, a screen change or an action. Username changes
 * come back through updateListener, which patches the user on the server, stores the returned user
 * and closes the dialog it was given. Withdrawal needs a verified email; otherwise a verify dialog
 * is opened with this fragment as its target, and onEmailVerified runs the same check again.
 * Logging out notifies the React module first, then wipes the local database and preferences after
 * a delay and exits.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.UsernameInfoUpdateListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyAccountFragment extends BaseHomeFragment implements CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {

    /**
     * Assigned in onCreateView before displayAccountOptions runs, which reads it in its logged-in
     * branch.
     */
    private LanravoUserPreferences mPref;

    private View mChangeUsername;

    private View mLogout;

    private View mSave;

    private View mLoggedInLayout;

    /**
     * Set only when the username entry is tapped; the API callbacks in updateListener use it to
     * stop its progress and dismiss it.
     */
    private UpdateUsernameDialog mUpdateUsernameDialog;

    @Override
    public String getTitle() {

        return getString(R.string.skz_menu_account);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Initialize fields
        mPref = LanravoUserPreferences.instance(getActivity());

        // Set background image
        ImageView background = (ImageView) byId(view, R.id.skz_fragment_account_background);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(background);

        // Click listeners
        byIdWithClick(view, R.id.my_account_info, listener);
        byIdWithClick(view, R.id.my_account_password, listener);
        byIdWithClick(view, R.id.my_account_withdraw, listener);
        byIdWithClick(view, R.id.my_account_balance, listener);
        byIdWithClick(view, R.id.my_account_switch, listener);
        byIdWithClick(view, R.id.my_account_settings, listener);
        // These three views are kept in fields because displayAccountOptions toggles their
        // visibility after an account is saved.
        mChangeUsername = byIdWithClick(view, R.id.my_account_username, listener);
        mSave = byIdWithClick(view, R.id.my_account_save, listener);
        mLogout = byIdWithClick(view, R.id.my_account_logout, listener);

        mLoggedInLayout = view.findViewById(R.id.logged_in_user_layout);

        // Update values display
        displayAccountOptions();


        return view;

    }

    /**
     * An empty or null email means the account is not saved yet: only Save shows, and the
     * logged-in layout, username and logout entries are hidden. With any email, Save hides, logout
     * shows, and the username entry shows only while the user may still change it.
     */
    private void displayAccountOptions(){
        // TextUtils.isEmpty treats null as empty, so a user with no email and one with "" both
        // take the unsaved branch.
        if (TextUtils.isEmpty(LanravoUserPreferences.instance(getActivity()).getUser().getEmail())) {
            mLoggedInLayout.setVisibility(View.GONE);
            mSave.setVisibility(View.VISIBLE);
            mChangeUsername.setVisibility(View.GONE);
            mLogout.setVisibility(View.GONE);
        }else{
            mLoggedInLayout.setVisibility(View.VISIBLE);
            if (!mPref.getUser().getCanUpdateUsername())
                mChangeUsername.setVisibility(View.GONE);
            else
                mChangeUsername.setVisibility(View.VISIBLE);
            mSave.setVisibility(View.GONE);
            mLogout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEmailVerified() {

        // The user is read from preferences again, so a verification stored by the dialog before
        // this call now leads to the withdrawal screen.
        withdrawalFunds();

    }

    @Override
    public void onAccountSaved() {

        // Refreshes visibility after the email capture flow. For example, once an email is stored,
        // Save hides and logout appears.
        displayAccountOptions();

    }

    /**
     * Dispatches on the tapped view's id; an id not listed here does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            int id = view.getId();

            if (id == R.id.my_account_save) {

                CaptureEmailFragment fragment = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
                // The dialog gets this fragment, which implements CaptureEmailListener, as its
                // target, so it can reach onAccountSaved.
                fragment.setTargetFragment(MyAccountFragment.this, 0);
                showDialog(fragment);

            } else if (id == R.id.my_account_info) {

                navigateTo(new ProfileInfoFragment());

            } else if (id == R.id.my_account_username) {

                mUpdateUsernameDialog = new UpdateUsernameDialog();
                mUpdateUsernameDialog.setUpdateListener(updateListener);
                showDialog(mUpdateUsernameDialog);

            } else if (id == R.id.my_account_password) {

                showDialog(new UpdatePasswordDialog());

            } else if (id == R.id.my_account_withdraw) {

                withdrawalFunds();

            } else if (id == R.id.my_account_balance) {

                navigateTo(new UserTransactionsFragment());

            } else if (id == R.id.my_account_logout) {

                logOut();

            } else if (id == R.id.my_account_switch) {
                showDialog(new SwitchAccounts());
            } else if (id == R.id.my_account_settings) {
                showDialog(new AccountSettingsDialog());
            }

        }

    };

    /**
     * Receives the chosen name and sends a patch with only the username field set. On success the
     * returned user replaces the stored one and the dialog closes. On failure the progress stops
     * but the dialog stays open, and the alert names an existing username whatever the error was.
     */
    private UsernameInfoUpdateListener updateListener = new UsernameInfoUpdateListener() {
        @Override
        public void updateUsername(String mUsername) {
            UserApi.UserPatch userInfo = new UserApi.UserPatch();
            userInfo.username = mUsername;

            // The activity is captured before the request so the callbacks use it rather than
            // calling getActivity later.
            final FragmentActivity activity = getActivity();
            ApiClient.getInstance(activity).user().updateUser(LanravoUserPreferences.instance(activity).getUser().getId(), userInfo, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    onUserUpdated(user, response);
                }

                public void onUserUpdated(User user, Response response) {
                    LanravoUserPreferences.instance(activity).updateUser(user);

                    mUpdateUsernameDialog.killProgress();
                    mUpdateUsernameDialog.dismiss();

                    GeneralAlertDialog.newInstance(R.string.skz_username_update_successful, false,
                            true).show(activity.getSupportFragmentManager());
                    // Hidden directly instead of re-running displayAccountOptions, since a
                    // successful change is taken to use up the right to change the name.
                    mChangeUsername.setVisibility(View.GONE);
                }

                @Override
                public void failure(RetrofitError error) {
                    mUpdateUsernameDialog.killProgress();

                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                            activity.getString(R.string.skz_username_already_exists));

                    // These setters are called on the class, not on the dialog instance, and are
                    // set before show so only an OK button appears.
                    GeneralAlertDialog.setShowCancelButton(false);
                    GeneralAlertDialog.setShowOkButton(true);
                    dialog.show(activity.getSupportFragmentManager());
                }
            });
        }
    };


    private void logOut() {
        // notify react-native we have logged out
        LanravoModule.sendUserLogOutEvent();

        final FragmentActivity activity = getActivity();
        // The Handler posts to the calling thread's looper, so the cleanup runs on the main thread
        // 1000 ms after the logout event is sent.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                LanravoDBHelper.getInstance(activity).clearDB();

                final LanravoUserPreferences preferences = LanravoUserPreferences.instance(activity);
                // clearPrefs runs first, so the two tutorial flags set right after survive the
                // wipe.
                preferences.clearPrefs();
                preferences.setSeenMainTutorial(true);
                preferences.setSeenCashTutorial(true);

                if (LanravoPreferences.instance(activity).isProductionEnvironment()) {
                    TrackManager.initTracker(activity.getApplicationContext());
                    // In production the tracked identity is reset to an empty id; in other
                    // environments tracking is left alone.
                    TrackManager.sendIdentityLinkEvent("");
                }

                GameUtils.exitLanravo(activity);

            }

        }, 1000);

    }

    /**
     * Reads the stored user on every call; a verified email goes straight to the cash-out screen,
     * anything else opens the verify dialog with this fragment as its target.
     */
    private void withdrawalFunds() {

        final User currentUser = LanravoUserPreferences.instance(getActivity()).getUser();

        Timber.d("User: %s", currentUser);

        if (currentUser.isEmailVerified()) {

            navigateTo(new WithdrawalCashOutFragment());

        } else {

            VerifyEmailDialog fragment = new VerifyEmailDialog();
            fragment.setTargetFragment(MyAccountFragment.this, 0);
            showDialog(fragment);

        }

    }

}
