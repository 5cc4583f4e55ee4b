package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;

/**
 * A dialog asking the user whether to open the terms of service of our application in a browser.
 */

public class TermsOfServiceDialog extends DialogFragment {

    public static final String TERMS_OF_SERVICE_DIALOG_KEY = "terms_of_service_dialog";

    /**
     * Creates a new instance of the terms of service Dialog.
     *
     * @return an instance of {@link TermsOfServiceDialog}
     */
    public static TermsOfServiceDialog newInstance() {
        return new TermsOfServiceDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user can dismiss it with back or by tapping outside, and the negative button just
        // closes it.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.skz_capture_age_terms_exit_title)
                .setMessage(R.string.skz_capture_age_terms_exit_message)
                .setNegativeButton(R.string.skz_capture_age_terms_no, null)
                .setPositiveButton(R.string.skz_capture_age_terms_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the terms page in whatever app handles VIEW for the URL; no handler makes
                // startActivity throw.
                String termsOfServiceUrl = getResources().getString(R.string.skz_capture_age_terms_of_service_url);
                Intent webURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfServiceUrl));
                startActivity(webURLIntent);
            }
        }).create();
    }

}
