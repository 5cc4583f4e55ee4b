/*
 * Shows a cancelable alert reporting a failed sign-in. The negative button opens ForgotLoginDialog
 * through this dialog's fragment manager under the tag "forgot_login_dialog". The positive button
 * has no listener and only closes the alert.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;

public class SignInErrorDialog extends DialogFragment {

    public static final String SIGN_IN_ERROR_DIALOG_KEY = "sign_in_error_dialog";

    private void launchForgotPassword() {
        // Uses the same fragment manager that shows this dialog, so the new dialog is added
        // alongside it.
        ForgotLoginDialog.newInstance().show(getFragmentManager(), "forgot_login_dialog");
    }

    /**
     * Creates a new instance of the sign in error Dialog.
     *
     * @return an instance of {@link SignInErrorDialog}
     */
    public static SignInErrorDialog newInstance() {
        return new SignInErrorDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Dialog can be dismissed
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_prompt)
                .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicking either button closes this alert, as AlertDialog buttons do by
                        // default.
                        launchForgotPassword();
                    }
                }).setPositiveButton(R.string.skz_sign_in_okay, null).create();
    }

}
