/*
 * Works through My Account, opened from HomeActivity's side menu, one row at a time: saving the
 * account, username, password, personal info, withdrawal, balance, switching accounts, settings
 * and log out. Each test checks what the screens show and what GameServer recorded. Tests first
 * set up server state — users from createUserAndLogIn, cash from deposit, an email from setEmail —
 * and only then start home, so the screens load that state. Server answers run on the main looper,
 * so each step that depends on one waits with await or awaitPolling. Tests that race a late answer
 * against a closed or paused screen use leaveBeforeTheAnswer, awaitAnswers and ShadowLooper.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiTransactions;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Account (side menu "Account") and each of its rows, against the server stand-in. */
public class AccountJobsTest extends DrawerTestCase {
    /**
     * The address given to setEmail, and the one whose mails are counted through
     * GameServer.mailTo.
     */
    private static final String EMAIL = "ann@example.com";

    private LanravoUserPreferences prefs() {
        return LanravoUserPreferences.instance(activity);
    }

    /** Cash on the account: a card deposit of a store offer, which the test's own call lets be paid. */
    private void deposit(String offer) {
        GameServer.setAcceptPayments(true);
        // Needs a logged-in user; every caller logs one in before calling deposit.
        String id = prefs().getUser().getId();
        // A new random UUID for each transaction. The balance test's 26 deposits each show up as
        // their own rows.
        call(Transaction[].class, cb -> ApiTransactions.getInstance(activity).payment().createNewTransaction(id,
                UUID.randomUUID().toString(), Transaction.createCreditDeposit(offer, null, "4111111111111111",
                        "12", "30", "123", "12345", false), cb));
    }

    private void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void savingTheAccountShowsItsRowsAndTheUsernameChangesOnce() {
        // The first user's name is the one the rename later collides with. The second login makes
        // a new user the current one.
        User other = createUserAndLogIn();
        createUserAndLogIn();
        startHome();
        Fragment account = menu(R.id.menu_account);
        // Before the account is saved, the logged-in block is hidden.
        assertEquals(View.GONE, account.getView().findViewById(R.id.logged_in_user_layout).getVisibility());

        // Saving asks for an email in a capture dialog. Once the email is saved, the logged-in
        // block and the logout row appear.
        click(account, R.id.my_account_save);
        DialogFragment capture = dialog();
        // The capture dialog's inputs are found through its Dialog's window, not through getView.
        type(capture.getDialog().getWindow().getDecorView(), R.id.skz_capture_email_input, EMAIL);
        capture.getDialog().findViewById(R.id.skz_capture_email_save).performClick();
        await(() -> account.getView().findViewById(R.id.logged_in_user_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.my_account_logout).getVisibility());

        click(account, R.id.my_account_username);
        DialogFragment rename = dialog();
        // The first user's name is refused with an alert, and the dialog stays open for another
        // try.
        type(rename.getView(), R.id.username, other.getUsername());
        rename.getView().findViewById(R.id.confirm).performClick();
        await(() -> alert() != null);
        assertEquals(home.getString(R.string.skz_username_already_exists), alert());
        tapAlert(R.id.skz_error_button_ok);

        // A free name succeeds: the dialog closes, and both the stored user and the server have
        // the new name.
        type(rename.getView(), R.id.username, "ann_w");
        rename.getView().findViewById(R.id.confirm).performClick();
        await(() -> home.getString(R.string.skz_username_update_successful).equals(alert()));
        assertFalse(rename.isAdded());
        assertEquals("ann_w", prefs().getUser().getUsername());
        assertEquals("ann_w", getUser().getUsername());
        // The username row is hidden after the change, so the name can be changed only once from
        // this screen.
        assertEquals(View.GONE, account.getView().findViewById(R.id.my_account_username).getVisibility());
    }

    @Test
    public void anEmptyUsernameIsRefusedWithAMessage() {
        createUserAndLogIn();
        startHome();
        click(menu(R.id.menu_account), R.id.my_account_username);
        DialogFragment rename = dialog();
        // Empty text is caught before any request: the test gets a toast and the dialog stays
        // open.
        type(rename.getView(), R.id.username, "");
        rename.getView().findViewById(R.id.confirm).performClick();
        assertEquals(home.getString(R.string.skz_username_length_null), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isAdded());
    }

    @Test
    public void thePasswordChangesWithTheCurrentOne() throws Exception {
        User me = createUserAndLogIn();
        // The password generated at sign-up is the current password this test checks against.
        String generated = prefs().getGeneratedPassword();
        setEmail(EMAIL, false);
        startHome();
        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_password);
        DialogFragment change = dialog();
        View view = change.getView();

        // A three-letter password is refused locally with an alert, and nothing is sent.
        type(view, R.id.updated_password, "abc");
        click(change, R.id.update);
        assertEquals(home.getString(R.string.skz_password_too_short), alert());
        tapAlert(R.id.skz_error_button_ok);

        // A wrong current password. The wait below counts two PATCH requests to this user: one
        // from before this screen opened and this one.
        type(view, R.id.current_password, "not-" + generated);
        type(view, R.id.updated_password, "secret1");
        click(change, R.id.update);
        await(() -> Collections.frequency(GameServer.requests(), "PATCH /v1/users/" + me.getId()) == 2);
        // Lets the failed answer run before checking that the dialog is still open.
        idle();
        assertTrue(change.isAdded());

        // With the right current password the dialog closes, and the new password then logs in;
        // call fails the test if that login is refused.
        type(view, R.id.current_password, generated);
        click(change, R.id.update);
        await(() -> home.getString(R.string.skz_updated_password).equals(alert()));
        assertFalse(change.isAdded());
        call(Object.class, cb -> api.login(me.getUsername(), "secret1", cb));
    }

    @Test
    public void personalInfoSavesTheAddressAndANewEmail() throws Exception {
        User me = createUserAndLogIn();
        setEmail(EMAIL, true);
        startHome();
        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_info);
        Fragment info = screen();
        View view = info.getView();
        // The screen loads the user's info from the server. Seeing the set address in the email
        // field shows the load has arrived.
        await(() -> EMAIL.equals(((TextView) view.findViewById(R.id.email)).getText().toString()));
        type(view, R.id.first, "Ann");
        type(view, R.id.street, "1 Main St");
        type(view, R.id.email, "ann.b@example.com");
        click(info, R.id.update_personal_info);

        await(() -> home.getString(R.string.skz_update_successful).equals(alert()));
        // After the save, the account screen is back on top.
        assertTrue(screen() instanceof MyAccountFragment);
        UserPersonalInfo saved = call(UserPersonalInfo.class, cb -> api.user().getUserPersonalInfo(me.getId(), cb));
        assertEquals("Ann", saved.getFirstName());
        assertEquals("1 Main St", saved.getShippingAddress().getAddressLineOne());
        // Saved with country US, although the test typed no country.
        assertEquals("US", saved.getShippingAddress().getCountry());
        assertEquals("ann.b@example.com", prefs().getUser().getEmail());
        // Changing the email sends exactly one mail to the new address.
        assertEquals(1, GameServer.mailTo("ann.b@example.com").size());
    }

    /** WithdrawalPersonalInfoFragment: loads empty, so it asks for the first field; filled in and saved. */
    private void fillPersonalInfo() {
        await(() -> home.getString(R.string.skz_withdrawal_first_name_error).equals(alert()));
        tapAlert(R.id.skz_error_button_ok);
        Fragment info = screen();
        assertTrue(info instanceof WithdrawalPersonalInfoFragment);
        View view = info.getView();
        // Each field gets "A" plus its resource id, so every value differs and the first name can
        // be checked later as "A" + R.id.first.
        int[] fields = {R.id.first, R.id.last, R.id.phone, R.id.street, R.id.city, R.id.state, R.id.zipcode};
        for (int field : fields) {
            type(view, field, "A" + field);
        }
        click(info, R.id.skz_withdrawal_confirm);
        // The changed fields are saved first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save leads on to the completion screen.
        await(() -> screen() instanceof WithdrawalCompleteFragment);
    }

    @Test
    public void withdrawingAskedForTheVerifiedEmailThenSendsTheWinningsPastTheBonus() throws Exception {
        User me = createUserAndLogIn();
        deposit("offer-25");
        // Set with false, so Withdraw opens VerifyEmailDialog instead of the cash-out screen
        // (contrast the next test, which passes true).
        setEmail(EMAIL, false);
        startHome();
        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_withdraw);
        DialogFragment verify = dialog();
        assertTrue(verify instanceof VerifyEmailDialog);
        // Sent again; the user leaves for the mail, opens the new link and comes back.
        click(verify, R.id.skz_verify_email_send);
        await(() -> verify.getView().findViewById(R.id.skz_verify_email_ok).getVisibility() == View.VISIBLE);
        // Two mails: one sent before the dialog opened, plus the resend.
        assertEquals(2, GameServer.mailTo(EMAIL).size());
        // Home is stopped while the link is confirmed on the server, and then restarted. On
        // resume, polling finds the email verified and opens cash out.
        controller.pause().stop();
        confirm(EMAIL);
        controller.restart().resume();
        awaitPolling(() -> screen() instanceof WithdrawalCashOutFragment);

        Fragment cashOut = screen();
        // The whole 25.00 deposit is shown as available to withdraw.
        assertEquals("25.00", ((TextView) cashOut.getView().findViewById(R.id.skz_withdrawal_available_withdrawal)).getText().toString());
        type(cashOut.getView(), R.id.skz_withdrawal_withdrawal_amount, "20");
        click(cashOut, R.id.skz_withdrawal_next);
        fillPersonalInfo();
        // The typed personal info was saved to the server.
        assertEquals("A" + R.id.first, call(UserPersonalInfo.class, cb -> api.user().getUserPersonalInfo(me.getId(), cb)).getFirstName());

        Fragment complete = screen();
        // The completion screen shows the requested 20 with two decimals.
        assertEquals("20.00", ((TextView) complete.getView().findViewById(R.id.skz_withdrawal_withdrawal_amount)).getText().toString());
        click(complete, R.id.skz_withdrawal_next);
        // Bonus money stays behind: the user confirms that first.
        DialogFragment confirmation = dialog();
        confirmation.getView().findViewById(R.id.confirm).performClick();
        await(() -> home.getString(R.string.skz_user_balance_withdrawal_successful).equals(alert()));
        // The stored user's cash balance is updated after the withdrawal and settles at 10.0.
        await(() -> prefs().getUser().getCashBalance() == 10.0);
        // An UpdateUserSummary event with no payload was recorded.
        assertTrue(events().contains("UpdateUserSummary:null"));
        // Success pops every withdrawal screen off the back stack.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aSmallWithdrawalShowsTheFeeAndGoesOutLessIt() throws Exception {
        User me = createUserAndLogIn();
        deposit("offer-5");
        // Set with true, so Withdraw goes straight to the cash-out screen.
        setEmail(EMAIL, true);
        startHome();
        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_withdraw);
        Fragment cashOut = screen();

        // Withdrawing 1 is refused with an alert; Retry leaves the user on cash out.
        type(cashOut.getView(), R.id.skz_withdrawal_withdrawal_amount, "1");
        click(cashOut, R.id.skz_withdrawal_next);
        assertEquals("You cannot withdraw that amount", alert());
        tapAlert(R.id.skz_error_button_retry);

        // Withdrawing 5 is allowed but first shows the $1.50 fee notice. Tapping its button goes
        // on to personal info.
        type(cashOut.getView(), R.id.skz_withdrawal_withdrawal_amount, "5");
        click(cashOut, R.id.skz_withdrawal_next);
        assertTrue(alert().startsWith("A $1.50 processing fee"));
        tapAlert(R.id.skz_error_button_retry);
        // The fee notice's action is not run again by the next screen's notice.
        fillPersonalInfo();
        // The count is exact, so an extra screen pushed by a rerun of the fee notice's action
        // would fail here.
        assertEquals(4, home.getSupportFragmentManager().getBackStackEntryCount());

        // No bonus: no confirmation step.
        click(screen(), R.id.skz_withdrawal_next);
        await(() -> home.getString(R.string.skz_user_balance_withdrawal_successful).equals(alert()));
        // The latest transaction, with a page size of 1: a withdrawal of 3.5, which is the 5 asked
        // for less the 1.50 fee.
        Transaction[] last = call(Transaction[].class, cb -> api.user().getTransactions(me.getId(), 1, "0", "ALL", cb));
        assertEquals("WITHDRAWAL", last[0].getType());
        assertEquals(3.5, last[0].getAmount(), 0.001);
    }

    @Test
    public void theEmailCheckAnsweredWhileTheScreenIsPausedPollsNoMore() throws Exception {
        createUserAndLogIn();
        setEmail(EMAIL, false);
        startHome();
        Fragment account = menu(R.id.menu_account);
        // Each check of the email's verification is counted as a GET of the current user.
        String poll = "GET /v1/users/me";
        int polled = Collections.frequency(GameServer.requests(), poll);
        // Clicked and its transactions run at once, so the verify dialog is added before the
        // pause.
        account.getView().findViewById(R.id.my_account_withdraw).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        controller.pause();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof VerifyEmailDialog);
        // Waits for one poll, then lets its answer arrive while home is paused.
        await(() -> Collections.frequency(GameServer.requests(), poll) > polled);
        awaitAnswers(500);
        // Runs 30 seconds of scheduled main-looper work. No further poll goes out, so the count
        // stays one above the start.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(polled + 1, Collections.frequency(GameServer.requests(), poll));
    }

    @Test
    public void theBalanceListsTransactionsPageByPageAndByCategory() {
        User me = createUserAndLogIn();
        // 26 deposits, each with a bonus row, plus the sign-up row: 26 × 2 + 1 = 53 rows. That is
        // a first page of 50 and then 3 more, as the counts below expect.
        for (int i = 0; i < 26; i++) {
            deposit("offer-10");
        }
        startHome();
        Fragment account = menu(R.id.menu_account);
        String page = "GET /v1/users/" + me.getId() + "/transactions";
        // Left before the rows came.
        click(account, R.id.my_account_balance);
        // This first balance screen is closed before its category query is answered. The late
        // answer must find no screen to fill.
        UserTransactionsFragment left = (UserTransactionsFragment) screen();
        await(() -> ((Spinner) left.getView().findViewById(R.id.spinnerTransactions)).getAdapter() != null);
        leaveBeforeTheAnswer(home, () -> left.checkSpinnerSelectedItem(0), page);

        // Reopened, the screen loads its first page of 50 rows.
        click(account, R.id.my_account_balance);
        UserTransactionsFragment balance = (UserTransactionsFragment) screen();
        ListView list = (ListView) balance.getView().findViewById(R.id.balanceListView);
        // A deposit and its bonus each, and the sign-up Z.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 50);

        // A next page that fails keeps the rows, and the next scroll asks again.
        GameServer.setAppDisabled(true);
        int sent = Collections.frequency(GameServer.requests(), page);
        // Selecting the last row asks for the next page.
        list.setSelection(49);
        await(() -> Collections.frequency(GameServer.requests(), page) > sent);
        awaitAnswers(1000);
        // The failed page leaves all 50 rows in place.
        assertEquals(50, list.getAdapter().getCount());
        GameServer.setAppDisabled(false);
        list.setSelection(49);
        // With the server re-enabled, the same scroll loads the last 3 rows: 53.
        await(() -> list.getAdapter().getCount() == 53);
        // Runs a second of scheduled work so nothing is still pending when the category changes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ((Spinner) balance.getView().findViewById(R.id.spinnerTransactions)).setSelection(2, false);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Z", ((Spinner) balance.getView().findViewById(R.id.spinnerTransactions)).getSelectedItem());

        // A page of the rows before still on its way when the category changes is not added to the new one.
        balance.checkSpinnerSelectedItem(0);
        await(() -> list.getAdapter().getCount() == 50);
        // Scrolls to the end again to request page two.
        list.setSelection(49);
        // Measures and lays out the list so it acts on the selection at row 49 before the category
        // switch below.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Switches while page two is still on its way. The count staying at 1 after 500 ms shows
        // the late page was not appended.
        balance.checkSpinnerSelectedItem(2);
        await(() -> list.getAdapter().getCount() == 1);
        awaitAnswers(500);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void switchingAccountsSignsInAsTheOtherUserAndRestartsHome() {
        User other = createUserAndLogIn();
        // Kept because the second createUserAndLogIn replaces the stored generated password.
        String password = prefs().getGeneratedPassword();
        createUserAndLogIn();
        startHome();
        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_switch);
        SwitchAccounts switcher = dialog();
        type(switcher.getView(), R.id.user_login, other.getUsername());
        // A wrong password opens the sign-in error dialog, and the switcher stays open.
        type(switcher.getView(), R.id.user_password, "wrong");
        click(switcher, R.id.login);
        await(() -> home.getSupportFragmentManager().findFragmentByTag(SignInErrorDialog.SIGN_IN_ERROR_DIALOG_KEY) != null);

        type(switcher.getView(), R.id.user_password, password);
        click(switcher, R.id.login);
        // Success restarts HomeActivity with FLAG_ACTIVITY_CLEAR_TASK. The stored user is now the
        // first one, and a check-in was posted for them.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(other.getId(), prefs().getUser().getId());
        assertTrue(GameServer.requests().contains("POST /v1/users/" + other.getId() + "/checkins"));
    }

    @Test
    public void settingsTurnPushOffAndOn() {
        User me = createUserAndLogIn();
        startHome();
        // The game hands its push token to the SDK; the registration service sends it.
        Lanravo.registerPushToken(home, "token-1");
        Intent registration = null;
        // Drains every service started on the application and keeps the last one, the
        // registration.
        for (Intent next; (next = shadowOf(home.getApplication()).getNextStartedService()) != null; ) {
            registration = next;
        }
        // Run as a started service with flags 0 and start id 1.
        Robolectric.buildService(PushRegistrationService.class, registration).create().startCommand(0, 1);
        LanravoPreferences global = LanravoPreferences.instance(home);
        // Registration is done once the server's id has been stored.
        await(() -> !global.getRegisteredPushIDS().isEmpty());

        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_settings);
        AlertDialog settings = (AlertDialog) dialog().getDialog();
        // The push row starts checked. Clicking it deletes token 1 on the server and clears both
        // the stored ids and the push state.
        assertTrue(settings.getListView().isItemChecked(0));
        shadowOf(settings.getListView()).performItemClick(0);
        await(() -> global.getRegisteredPushIDS().isEmpty());
        assertTrue(GameServer.requests().contains("DELETE /v1/users/" + me.getId() + "/push_tokens/1"));
        assertFalse(global.getPushTokenState());

        // Clicking again turns the state on at once and starts the registration service anew,
        // without waiting for the server.
        shadowOf(settings.getListView()).performItemClick(0);
        assertTrue(global.getPushTokenState());
        assertEquals(PushRegistrationService.class.getName(),
                shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logOutTellsTheJavaScriptThenClearsTheAccountAndExits() throws Exception {
        createUserAndLogIn();
        setEmail(EMAIL, false);
        // Cleared so that only messages sent during the log out are checked.
        UnityPlayer.sentMessages.clear();
        startHome();
        Fragment account = menu(R.id.menu_account);
        click(account, R.id.my_account_logout);
        // The JavaScript is told userDidLogOut first; at this point home is not finishing yet.
        assertTrue(events().contains("userDidLogOut:null"));
        assertFalse(home.isFinishing());

        // After one second of scheduled main-looper work, the user is cleared, home finishes and
        // the game is told that the SDK has exited.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(prefs().getUser());
        assertTrue(home.isFinishing());
        assertTrue(UnityPlayer.sentMessages.contains("LanravoDelegate.LanravoExited()"));
    }
}
