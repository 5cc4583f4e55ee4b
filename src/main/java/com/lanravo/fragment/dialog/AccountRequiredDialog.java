package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.fragment.CaptureEmailFragment;

/**
 * Tells a user without an e-mail address that the next step needs an account, and offers to add
 * the address. The e-mail capture calls back this dialog's target fragment
 * (CaptureEmailListener.onAccountSaved).
 */
public class AccountRequiredDialog extends DialogFragment {

    private static final String CAPTURE_EMAIL_TAG = "capture_email";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.skz_account_required_title)
                .setMessage(R.string.skz_account_required_message)
                .setNegativeButton(R.string.skz_sign_in_forgot_cancel, null)
                .setPositiveButton(R.string.skz_account_required_add_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CaptureEmailFragment captureEmail =
                                CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
                        // Passes on this dialog's own target rather than this dialog, so the saved
                        // account is reported to the fragment that opened it. The request code is
                        // 0.
                        captureEmail.setTargetFragment(getTargetFragment(), 0);
                        // Shown with the same fragment manager, under its own tag, while this
                        // alert closes on the button press.
                        captureEmail.show(getFragmentManager(), CAPTURE_EMAIL_TAG);
                    }
                }).create();
    }
}
