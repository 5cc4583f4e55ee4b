/*
 * Drives the Help screen, opened from the side menu, through its rows and checks each result on
 * screen and on the server. The help helper returns only after the tournament-categories request
 * that each opening makes. The tests then click rows and follow the dialogs and screens they bring
 * up: the tutorials; the contact flow, which first needs a confirmed e-mail and ends in a stored
 * support ticket; a support-message thread that takes a reply; and the FAQ's category pages with
 * their links out. Server state is read back through the API client once the UI has finished.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help (side menu "Help") and its rows: tutorials, contact, FAQ, support messages. */
public class HelpJobsTest extends DrawerTestCase {

    /**
     * Opens Help from the drawer and returns it only after the server has seen its
     * tournament-categories request. It then runs queued main-looper work, so anything built from
     * that answer is in place before rows are clicked.
     */
    private Fragment help() {
        Fragment help = menu(R.id.menu_help);
        await(() -> GameServer.requests().contains("GET /v1/tournament_categories"));
        idle();
        return help;
    }

    @Test
    public void theTutorialRowsShowTheGameTutorialTheTicketzTutorialAndTheMainOne() {
        createUserAndLogIn();
        // Ticketz is marked as already seen before home starts, so the Ticketz tutorial dialog
        // checked below follows the Help row's click.
        LanravoUserPreferences.instance(activity).setSeenTicketz(true);
        startHome();
        Fragment help = help();
        // The cheapest Z tournament's tutorial picture.
        click(help, R.id.help_game_tutorial);
        // The game-tutorial dialog is found by Help's tag, and its picture address sits under the
        // tutorial fragment's own argument key.
        DialogFragment game = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(HelpFragment.IMAGE_GAME_TAG);
        assertEquals("http://localhost/cdn/tutorials/z-duel.png", game.getArguments().getString(GameTutorialFragment.IMAGE_GAME_TAG));
        click(game, R.id.ok_button);

        click(help, R.id.help_ticketz_tutorial);
        assertTrue(screen() instanceof TicketzHomeFragment);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(TicketzTutorial1Dialog.class.getName()) != null);
        // Popping the back stack leaves Ticketz, so the next click lands on a row of Help's screen
        // again.
        home.getSupportFragmentManager().popBackStack();

        click(screen(), R.id.help_tutorial);
        // The main tutorial is started on the JavaScript side with no argument, which the event
        // log records as startTabTutorial:null, and the content area is then left empty.
        assertTrue(events().contains("startTabTutorial:null"));
        assertNull(screen());
    }

    @Test
    public void contactAsksForAConfirmedEmailThenSendsATicket() throws Exception {
        User me = createUserAndLogIn();
        startHome();
        Fragment help = help();
        click(help, R.id.help_contact);
        // Without a confirmed e-mail, Contact first shows the account dialog, and its positive
        // button leads to the e-mail capture dialog.
        DialogFragment required = dialog();
        assertTrue(required instanceof AccountRequiredDialog);
        ((AlertDialog) required.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DialogFragment capture = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("capture_email");
        ((EditText) capture.getDialog().findViewById(R.id.skz_capture_email_input)).setText("ann@example.com");
        capture.getDialog().findViewById(R.id.skz_capture_email_save).performClick();
        // Saving the address brings up the verify dialog, and confirm marks the address confirmed.
        // The app, which is polling, then moves on to the Contact Us form.
        await(() -> dialog() instanceof VerifyEmailDialog);
        confirm("ann@example.com");
        awaitPolling(() -> screen() instanceof ContactUsFragment);

        Fragment contact = screen();
        Spinner subjects = (Spinner) contact.getView().findViewById(R.id.skz_contact_us_spinner);
        await(() -> subjects.getAdapter() != null);
        // Position 1 of the subject spinner is the Payments subject checked on the stored ticket;
        // passing false selects it without animation.
        subjects.setSelection(1, false);
        idle();
        ((EditText) contact.getView().findViewById(R.id.ticket_text)).setText("My deposit is missing");
        click(contact, R.id.skz_contact_us_send_button);
        // Success is shown in the error-style alert, and its retry button closes the alert and
        // returns to Help.
        await(() -> home.getString(R.string.skz_contact_us_success_message).equals(alert()));
        tapAlert(R.id.skz_error_button_retry);
        assertTrue(screen() instanceof HelpFragment);
        // The tickets are read back over the API as the app's user, and the only ticket this test
        // sent is at index 0.
        SupportTicket[] tickets = call(SupportTicket[].class, cb -> api.user().getSupportTickets(me.getId(), cb));
        assertEquals("Payments", tickets[0].getSubject());
        assertEquals("My deposit is missing", tickets[0].getMessage());
    }

    @Test
    public void aSupportMessageOpensWithItsThreadAndTakesAReply() {
        User me = createUserAndLogIn();
        // The ticket is sent over the API before home starts, so the messages list has exactly one
        // row to show.
        SupportTicket sent = call(SupportTicket.class, cb -> api.user().sendSupportTicket(me.getId(),
                SupportTicket.createContactUsSupportTicket("Other", "Hello"), cb));
        startHome();
        click(help(), R.id.help_support_messages);
        RecyclerView tickets = (RecyclerView) screen().getView().findViewById(R.id.skz_messages_holder);
        await(() -> tickets.getAdapter() != null);
        idle();
        assertEquals(1, tickets.getAdapter().getItemCount());
        tickets.getChildAt(0).performClick();

        Fragment details = screen();
        assertEquals("Other", ((TextView) details.getView().findViewById(R.id.skz_message_details_subject)).getText().toString());
        // The first reply click comes before any text is typed; the second click, after the text
        // is set, is the one that sends the reply.
        click(details, R.id.support_message_reply_button);
        ((EditText) details.getView().findViewById(R.id.skz_reply_content)).setText("Still missing");
        click(details, R.id.support_message_reply_button);
        await(() -> alert() != null);
        // The alert shown after sending is closed with its retry button, which leaves the details
        // screen for the messages list.
        tapAlert(R.id.skz_error_button_retry);
        assertTrue(screen() instanceof SupportMessagesFragment);
        // The reply is stored as the ticket's first comment.
        SupportTicket[] thread = call(SupportTicket[].class, cb -> api.user().getSupportTicketComments(me.getId(), sent.getId(), cb));
        assertEquals("Still missing", thread[0].getMessage());
    }

    @Test
    public void theFaqShowsEachCategorysPagesAndLeadsToContactAndTheHomePage() {
        createUserAndLogIn();
        startHome();
        // Left before the list of categories, or a category's pages, came.
        Fragment left = help();
        // leaveBeforeTheAnswer is given the activity, the FAQ click, and the request line of the
        // answer that the screen is left before.
        leaveBeforeTheAnswer(home, () -> left.getView().findViewById(R.id.help_faq).performClick(), "GET /v1/help_categories");
        click(help(), R.id.help_faq);
        Spinner categories = (Spinner) screen().getView().findViewById(R.id.skz_faq_sinpper);
        await(() -> categories.getAdapter() != null);
        // A selection of position 1 is simulated by calling the spinner's listener directly, which
        // asks for the money category's pages.
        leaveBeforeTheAnswer(home, () -> categories.getOnItemSelectedListener().onItemSelected(categories, null, 1, 1),
                "GET /v1/help_categories/money");

        click(help(), R.id.help_faq);
        Fragment faq = screen();
        WebView page = (WebView) faq.getView().findViewById(R.id.skz_faq_context_body);
        // The FAQ writes a category's pages into the WebView as HTML with a base URL, so the
        // shadow's last load holds what is displayed; the first category comes up with no
        // selection made.
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>How do matches work?</h3>"));
        ((Spinner) faq.getView().findViewById(R.id.skz_faq_sinpper)).setSelection(1, false);
        // Choosing the second category replaces the page data with that category's questions.
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("How do I withdraw?"));

        click(faq, R.id.skz_home_page);
        // Leaving for the home page needs the alert's OK, and the browser intent then carries the
        // home-page string resource as its data.
        tapAlert(R.id.skz_error_button_ok);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(home.getString(R.string.skz_home_page_url), browser.getDataString());

        // Contact leaves the FAQ for Help's contact flow: no e-mail yet.
        click(faq, R.id.skz_contact_custom_service);
        assertTrue(screen() instanceof HelpFragment);
        assertTrue(dialog() instanceof AccountRequiredDialog);
    }
}
