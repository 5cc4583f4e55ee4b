package com.lanravo.fragment;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.LanravoError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The e-mail jobs against the game server stand-in: an account gets its address
 * (CaptureEmailFragment), and a signed-out user asks for a new password with it (ForgotLoginDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEmailFlowsTest {

    private static final String EMAIL = "ann@example.com";

    /** The host of the sign-in screens (WelcomeActivity, HomeActivity). */
    public static class Host extends FragmentActivity implements ForgotLoginDialog.ResetPasswordListener {
        int resetSent;

        @Override
        public void resetPasswordRequestSent() {
            resetSent++;
        }
    }

    /** The screen that asked for the e-mail (MyAccountFragment, HelpFragment...). */
    public static class Asker extends Fragment implements CaptureEmailFragment.CaptureEmailListener {
        int saved;

        @Override
        public void onAccountSaved() {
            saved++;
        }
    }

    private Host activity;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        GameServer.start(80);
        activity = Robolectric.buildActivity(Host.class).setup().get();
        new LanravoPreferences(activity).setServerUrl("http://localhost");
    }

    @After
    public void tearDown() throws Exception {
        GameServer.stop();
        resetSingletons();
    }

    @Test
    public void savesTheEmailOnTheAccountThenASignedOutUserGetsANewPassword() {
        createUserAndLogIn();
        final Asker asker = new Asker();
        activity.getSupportFragmentManager().beginTransaction().add(asker, "asker").commit();
        CaptureEmailFragment capture = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
        capture.setTargetFragment(asker, 0);
        capture.show(activity.getSupportFragmentManager(), "capture");
        idle();

        ((EditText) capture.getDialog().findViewById(R.id.skz_capture_email_input)).setText(EMAIL);
        capture.getDialog().findViewById(R.id.skz_capture_email_save).performClick();
        await(new Condition() {
            @Override
            public boolean met() {
                return asker.saved == 1;
            }
        });
        // The screen called back reads the address from the stored user.
        assertEquals(EMAIL, LanravoUserPreferences.instance(activity).getUser().getEmail());
        assertFalse(capture.isAdded());

        // Signed out: an unknown address is refused and the dialog stays for another try.
        LanravoPreferences.instance(activity).clearGrant();
        ForgotLoginDialog forgot = ForgotLoginDialog.newInstance();
        forgot.show(activity.getSupportFragmentManager(), "forgot_login_dialog");
        idle();
        EditText email = (EditText) forgot.getDialog().findViewById(R.id.skz_forgot_login_email);
        email.setText("bob@example.com");
        forgot.getDialog().findViewById(R.id.skz_forgot_login_send).performClick();
        await(new Condition() {
            @Override
            public boolean met() {
                return activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null;
            }
        });
        GeneralAlertDialog refusal = (GeneralAlertDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(GeneralAlertDialog.TAG);
        assertEquals("No account has this e-mail address.",
                ((TextView) refusal.getDialog().findViewById(R.id.skz_error_text)).getText().toString());
        assertEquals(0, activity.resetSent);
        assertTrue(forgot.isAdded());

        email.setText(EMAIL);
        forgot.getDialog().findViewById(R.id.skz_forgot_login_send).performClick();
        await(new Condition() {
            @Override
            public boolean met() {
                return activity.resetSent == 1;
            }
        });
        assertFalse(forgot.isAdded());
        List<String> mail = GameServer.mailTo(EMAIL);
        assertTrue(mail.get(mail.size() - 1).startsWith("Your new password is "));
    }

    private void createUserAndLogIn() {
        final AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.getInstance(activity).createUserAndLogIn(new LanravoCallback<Object>(activity) {
            @Override
            public void success(Object response) {
                result.set("ok");
            }

            @Override
            public void failure(LanravoError error) {
                result.set(error);
            }
        }, activity);
        await(new Condition() {
            @Override
            public boolean met() {
                return result.get() != null;
            }
        });
        assertEquals("ok", result.get());
    }

    private interface Condition {
        boolean met();
    }

    /** Retrofit answers on the main thread: run its queue until the answer is there. */
    private static void await(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", condition.met());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The API client and the stores it reads are process singletons; each test has its own application. */
    private static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ApiClient.class, LanravoPreferences.class, LanravoUserPreferences.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
