/*
 * Shows a GeneralAlertDialog for one GeneralAlertDialogType at a time on a set-up activity. Each
 * test checks which of the Retry, Cancel and OK buttons are visible and counts the clicks reaching
 * the listener.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The buttons each failure offers, built as the callers build them:
 * GeneralAlertDialog.newInstance(error, type, listener).show(manager).
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralAlertDialogTypeTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own activity and counters
     * starting at zero.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private int positive;
    private int negative;

    /**
     * Counts which callback each button reaches: Retry and OK should land in positive, Cancel in
     * negative.
     */
    private final GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
            positive++;
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {
            negative++;
        }
    };

    @Test
    public void aConnectionErrorOffersRetryOrCancel() {
        Dialog dialog = show(GeneralAlertDialogType.HTTP_CONNECTION_ERROR);

        // The connection error shows its string resource as the message.
        assertEquals(activity.getString(R.string.skz_alert_http_connection_error), text(dialog));
        assertTrue(visible(dialog, R.id.skz_error_button_retry));
        assertTrue(visible(dialog, R.id.skz_error_button_cancel));
        assertFalse(visible(dialog, R.id.skz_error_button_ok));

        // Cancel reaches only the negative callback.
        dialog.findViewById(R.id.skz_error_button_cancel).performClick();
        assertEquals(1, negative);
        assertEquals(0, positive);
    }

    @Test
    public void aScoreThatDidNotGetThroughCanOnlyBeRetried() {
        Dialog dialog = show(GeneralAlertDialogType.TIMEOUT_ON_SUBMIT_SCORE);

        assertTrue(visible(dialog, R.id.skz_error_button_retry));
        assertFalse(visible(dialog, R.id.skz_error_button_cancel));
        assertFalse(visible(dialog, R.id.skz_error_button_ok));

        // Retry reports through the positive callback and dismisses the dialog.
        dialog.findViewById(R.id.skz_error_button_retry).performClick();
        assertEquals(1, positive);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNoticeOffersOkOnly() {
        // After a type with Retry and Cancel, so no flag is left over from it.
        show(GeneralAlertDialogType.TIMEOUT_ON_JOIN_MATCH).dismiss();
        Dialog dialog = show(GeneralAlertDialogType.START_MATCH_ERROR);

        assertTrue(visible(dialog, R.id.skz_error_button_ok));
        assertFalse(visible(dialog, R.id.skz_error_button_retry));
        assertFalse(visible(dialog, R.id.skz_error_button_cancel));

        // OK reports through the positive callback.
        dialog.findViewById(R.id.skz_error_button_ok).performClick();
        assertEquals(1, positive);
    }

    private Dialog show(GeneralAlertDialogType type) {
        // No error object is passed, so the message and buttons come from the type.
        GeneralAlertDialog alert = GeneralAlertDialog.newInstance(null, type, listener);
        alert.show(activity.getSupportFragmentManager());
        // show commits a transaction that runs later; running it now creates the dialog so
        // getDialog is not null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return alert.getDialog();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.skz_error_text)).getText().toString();
    }

    private static boolean visible(Dialog dialog, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
