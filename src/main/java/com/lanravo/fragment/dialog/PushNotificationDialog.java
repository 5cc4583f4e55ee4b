/*
 * Asks the user whether to update push notifications. The update button calls
 * PushRegistrationService.register with the application context, saves the push token state as
 * true, and dismisses the dialog; cancel only dismisses. Preferences are fetched in onAttach and
 * again in onCreateView.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.LanravoPreferences;

public class PushNotificationDialog extends OverlayDialogFragment {

    private LanravoPreferences prefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        prefs = LanravoPreferences.instance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View dialog = inflater.inflate(R.layout.fragment_push_notifications, container, false);

        // Replaces the instance from onAttach with one from the application context. This is the
        // instance the update button uses.
        prefs = LanravoPreferences.instance(getActivity().getApplicationContext());

        Button updateTokenBtn = byId(dialog, R.id.update);

        Button cancelBtn = byId(dialog, R.id.cancel);

        updateTokenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PushRegistrationService.register(getActivity().getApplicationContext());

                // The state is saved as soon as the register call returns, before the dialog is
                // dismissed.
                prefs.savePushTokenState(true);
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return dialog;
    }
}
