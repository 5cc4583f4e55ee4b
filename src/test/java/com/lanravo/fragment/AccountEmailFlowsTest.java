/*
 * Drives two e-mail dialogs against the test game server for a signed-in user.
 * CaptureEmailFragment, shown with an Asker fragment as its target, saves the address on the
 * account and calls the target back. ForgotLoginDialog, shown after the grant is cleared, first
 * gets an unknown address and must refuse it with a GeneralAlertDialog and stay open. It then gets
 * the saved address and must call the Host activity's listener and leave a password mail on the
 * server. Host and Asker only count their callbacks, and the test awaits those counts because the
 * work goes through server calls.
 */
package com.lanravo.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The e-mail jobs against the game server stand-in: an account gets its address
 * (CaptureEmailFragment), and a signed-out user asks for a new password with it (ForgotLoginDialog).
 */
public class AccountEmailFlowsTest extends ServerTestCase {

    /**
     * The address saved on the account and later used for the reset; the refused attempt uses a
     * different one.
     */
    private static final String EMAIL = "ann@example.com";

    /** The host of the sign-in screens (WelcomeActivity, HomeActivity). */
    public static class Host extends FragmentActivity implements ForgotLoginDialog.ResetPasswordListener {
        /**
         * Expected to stay 0 after the unknown address and to reach 1 after the known one.
         */
        int resetSent;

        @Override
        public void resetPasswordRequestSent() {
            resetSent++;
        }
    }

    /** The screen that asked for the e-mail (MyAccountFragment, HelpFragment...). */
    public static class Asker extends Fragment implements CaptureEmailFragment.CaptureEmailListener {
        /**
         * Counts the capture dialog's onAccountSaved calls; the test awaits exactly one.
         */
        int saved;

        @Override
        public void onAccountSaved() {
            saved++;
        }
    }

    @Override
    protected Class<Host> host() {
        // The base case builds this class as activity, so the reset listener is the activity
        // itself, read back as ((Host) activity).
        return Host.class;
    }

    @Test
    public void savesTheEmailOnTheAccountThenASignedOutUserGetsANewPassword() {
        createUserAndLogIn();
        final Asker asker = new Asker();
        // Asker is added with no container, purely to act as the dialog's target fragment.
        activity.getSupportFragmentManager().beginTransaction().add(asker, "asker").commit();
        CaptureEmailFragment capture = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
        capture.setTargetFragment(asker, 0);
        capture.show(activity.getSupportFragmentManager(), "capture");
        // Lets the show transaction run so that getDialog returns the dialog and its views.
        idle();

        ((EditText) capture.getDialog().findViewById(R.id.skz_capture_email_input)).setText(EMAIL);
        capture.getDialog().findViewById(R.id.skz_capture_email_save).performClick();
        await(() -> asker.saved == 1);
        // The screen called back reads the address from the stored user.
        assertEquals(EMAIL, LanravoUserPreferences.instance(activity).getUser().getEmail());
        // Saving also dismisses the capture dialog.
        assertFalse(capture.isAdded());

        // Signed out: an unknown address is refused and the dialog stays for another try.
        LanravoPreferences.instance(activity).clearGrant();
        ForgotLoginDialog forgot = ForgotLoginDialog.newInstance();
        forgot.show(activity.getSupportFragmentManager(), "forgot_login_dialog");
        idle();
        EditText email = (EditText) forgot.getDialog().findViewById(R.id.skz_forgot_login_email);
        email.setText("bob@example.com");
        forgot.getDialog().findViewById(R.id.skz_forgot_login_send).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null);
        GeneralAlertDialog refusal = (GeneralAlertDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(GeneralAlertDialog.TAG);
        assertEquals("No account has this e-mail address.",
                ((TextView) refusal.getDialog().findViewById(R.id.skz_error_text)).getText().toString());
        assertEquals(0, ((Host) activity).resetSent);
        // After a refusal the dialog stays, so the same input field can be reused for the retry.
        assertTrue(forgot.isAdded());

        email.setText(EMAIL);
        forgot.getDialog().findViewById(R.id.skz_forgot_login_send).performClick();
        await(() -> ((Host) activity).resetSent == 1);
        assertFalse(forgot.isAdded());
        List<String> mail = GameServer.mailTo(EMAIL);
        // The newest mail sent to the address must be the new-password mail.
        assertTrue(mail.get(mail.size() - 1).startsWith("Your new password is "));
    }
}
