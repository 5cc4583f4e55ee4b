package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.LanravoPreferences;

/**
 * The account's settings: whether this device receives push notifications. Turning them on
 * registers a push token with the server, turning them off deletes the registered ones; the choice
 * is stored (LanravoPreferences.savePushTokenState), and incoming pushes are shown only while it
 * is on.
 */
public class AccountSettingsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context is used because the push registration may outlive this dialog
        // and its activity.
        final Context appContext = getActivity().getApplicationContext();
        final LanravoPreferences prefs = LanravoPreferences.instance(appContext);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.skz_account_settings_title)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.skz_account_settings_push)},
                        new boolean[]{prefs.getPushTokenState()},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Each toggle takes effect at once; OK only closes the dialog.
                                if (isChecked) {
                                    PushRegistrationService.register(appContext);
                                } else {
                                    PushRegistrationService.unregister(appContext);
                                }
                                // Saved on every toggle, so the stored state matches the box even
                                // if the dialog is left without pressing OK.
                                prefs.savePushTokenState(isChecked);
                            }
                        })
                .setPositiveButton(R.string.skz_ok, null).create();
    }
}
