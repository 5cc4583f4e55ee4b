package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LanravoPreferences;

/**
 * A dialog which presents a user the option to rate the Application on the Google Play Store, to be reminded later,
 * or to decline.
 */
public class RateAppDialog extends DialogFragment {

    public static final String RATE_APP_DIALOG_KEY = "rate_app_dialog";
    /**
     * The package name of the application being rated
     */
    private String mAppPackageName;

    private LanravoPreferences mPrefs;

    /**
     * Called when user clicks on NO THANKS, closes the Dialog, turns the rate reminder off and starts HomeActivity.
     */
    private DialogInterface.OnClickListener mNoThanksClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichButton) {
            // Don't remind the user again
            mPrefs.setRateAppReminder(false);
            // Leaves the rating screen by opening HomeActivity rather than just closing.
            startHomeActivity();
        }
    };

    /**
     * Called when user clicks on REMIND ME, closes the Dialog, keeps the rate reminder on and starts HomeActivity.
     */
    private DialogInterface.OnClickListener mRemindMeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Keep reminding the user
            mPrefs.setRateAppReminder(true);
            startHomeActivity();
        }
    };

    /**
     * Called when user clicks on RATE ME NOW, closes the Dialog and opens the app's Google Play Store page. If no
     * application can handle the store link, the web version of the Google Play Store is opened instead.
     */
    private DialogInterface.OnClickListener mRateAppNowClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // User wants to rate, don't remind again
            mPrefs.setRateAppReminder(false);
            try {
                // Tries the store link first; if no app can handle it, the browser URL is used.
                launchPlayStore(R.string.skz_app_play_store_url);
            } catch (ActivityNotFoundException e) {
                launchPlayStore(R.string.skz_app_browser_url);
            }
        }
    };

    private void launchPlayStore(int urlId) {
        // Open the given store URL for this package
        String uri = getResources().getString(urlId, mAppPackageName);
        Intent googlePlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(googlePlayStore);
    }

    /**
     * Creates a new instance of the Rate App Reminder Dialog.
     *
     * @return an instance of {@link RateAppDialog}
     */
    public static RateAppDialog newInstance() {
        return new RateAppDialog();
    }

    /**
     * Starts HomeActivity if the dialog is still attached to an activity.
     */
    private void startHomeActivity() {
        // A button click can arrive after detach, when getActivity() returns null.
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoPreferences.instance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Dialog can be dismissed
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read at dialog creation, so the package name is set before any button can call
        // launchPlayStore.
        mAppPackageName = getActivity().getApplicationContext().getPackageName();

        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        CharSequence appName = getActivity().getPackageManager().getApplicationLabel(applicationInfo);
        // A cast, not a conversion; it throws if the label is a non-String CharSequence.
        String applicationName = (String) appName;

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.skz_rate_app_title, applicationName))
                .setMessage(R.string.skz_rate_app_prompt)
                .setNegativeButton(R.string.skz_rate_app_no_thanks, mNoThanksClickListener)
                .setNeutralButton(R.string.skz_rate_app_remind, mRemindMeClickListener)
                .setPositiveButton(R.string.skz_rate_app_now, mRateAppNowClickListener).create();
    }

}
