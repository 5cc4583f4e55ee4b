/*
 * Shows a modal yes/no alert and reports the choice to the target fragment, if it implements the
 * listener interface. Both buttons call onClick, which passes true only for the positive button.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;

/**
 * Alert dialog that informs the user that their withdrawal information changed.
 */
public class WithdrawalInfoChangedDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Stays null when the target fragment does not implement the interface, in which case clicks
     * report nothing.
     */
    private WithdrawalInfoChangeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() instanceof WithdrawalInfoChangeDialogListener) {
            mListener = (WithdrawalInfoChangeDialogListener) getTargetFragment();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // The positive button arrives as which == -1, the value of
            // DialogInterface.BUTTON_POSITIVE; the negative button gives -2 and maps to false.
            mListener.onDialogDismissed(-1 == which);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so back and outside taps do not close the dialog and a button press is
        // the only way out.
        super.onCreate(savedInstanceState);

        // This dialog will be modal
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.skz_withdrawal_info_changed_dialog_title);
        builder.setMessage(R.string.skz_withdrawal_info_changed_dialog_message);

        // Both buttons use this fragment's onClick, which tells them apart by the which value.
        builder.setPositiveButton(R.string.skz_yes, this);
        builder.setNegativeButton(R.string.skz_no, this);

        return builder.create();
    }

    /**
     * Implemented by the target fragment to receive the yes/no result.
     */
    public interface WithdrawalInfoChangeDialogListener {
        /**
         * Called with whether the user clicked the positive button.
         */
        public void onDialogDismissed(boolean isAccepted);
    }
}
