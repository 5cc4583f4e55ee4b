package com.lanravo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.util.GameUtils;

/**
 * Tells the user the server has blocked this application (a 403 PERMISSION_DENIED, see
 * LanravoCallback). It is added without a container, so it shows itself as a dialog; it cannot be
 * dismissed, and OK leaves the SDK.
 */
public class AppDisabledFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and touches outside do not dismiss it; OK is the only way out.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.skz_app_disabled_title)
                .setMessage(R.string.skz_app_disabled_message)
                .setPositiveButton(R.string.skz_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves the SDK rather than just closing the dialog, since the server
                        // refuses this application.
                        GameUtils.exitLanravo(getActivity());
                    }
                }).create();
    }
}
