/*
 * Lets the user send a support message under a chosen subject, and can open pre-filled to report a
 * given username. onAttach gets the two API clients and the stored user, and onCreate reads the
 * optional username. onCreateView then either restores the subjects and message from saved state
 * or requests the subject list. That request's callback fills the spinner and applies the report
 * defaults. The spinner listener keeps mSubject in step with the selection, and the send button
 * posts a ticket built from mSubject and the message text for the stored user's id; the success
 * dialog's button pops the back stack, closing this screen.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.LanravoError;

/**
 * Help and Support contact us / message lanravo
 */
public class ContactUsFragment extends BaseHomeFragment {

    /**
     * Argument key for the username to report; it is set only when newInstance receives a
     * non-empty name.
     */
    private static final String ARG_USERNAME = "username";
    /**
     * Subject title looked up in the fetched list to preselect when reporting; it must equal a
     * server-supplied title exactly, because getIndex compares with equals.
     */
    private static final String REPORT_USER = "Report Abuse";
    /**
     * Keys under which onSaveInstanceState stores the typed message and the fetched subjects.
     */
    private static final String SUPPORT_MESSAGE = "support_message";
    private static final String TICKET_SUBJECTS = "ticket_subjects";

    private EditText mMessage;
    private LanravoApi mLanravoApi;
    /**
     * Subject sent with the ticket, set by the spinner listener; it stays null until the spinner
     * reports a selection.
     */
    private String mSubject;
    /**
     * Titles shown in the spinner, indexed by spinner position; filled by the subject callback or
     * restored from saved state.
     */
    private String[] mTicketSubjects;
    /**
     * Username to report, or null for a plain contact message.
     */
    private String mUserToReport;
    private User mUser;
    private Spinner mSpinner;
    private UserApi mUserApi;

    /**
     * Gets array index of spinner selected value
     */
    private int getIndex(String subject) {
        // Returns the position of the last title equal to subject, or 0 when none matches, so a
        // list without the report subject falls back to the first entry. For titles {"Billing",
        // "Report Abuse"} the result is 1.
        int index = 0;
        for (int i = 0; i < mTicketSubjects.length; i++)
            if (mTicketSubjects[i].equals(subject)) {
                index = i;
            }
        return index;
    }

    /**
     * Creates send support ticket callback
     */
    private Callback<SupportTicket> getSendSupportTicketCallback() {
        // Captured once when the callback is built, so the success dialog and the back-stack pop
        // use the same manager.
        final FragmentManager fragmentManager = getFragmentManager();
        // success casts the result and forwards it to onSupportTicketSent; failure only hides the
        // progress modal, so the typed message stays in place for another try.
        return new LanravoCallback(getActivity(), false) {
            public void onSupportTicketSent(SupportTicket ticket) {
                hideProgressModal();

                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }

                };
                GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_success_title,
                        R.string.skz_contact_us_success_message, R.string.skz_sign_in_okay);
                // Dialog options are set through static calls after newInstance and before show;
                // with cancel hidden, only the okay button remains, and its listener closes this
                // screen.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(listener);
                alertDialog.show(fragmentManager);
            }

            @Override
            public void failure(LanravoError lanravoError) {
                hideProgressModal();
            }

            @Override
            public void success(Object o) {
                onSupportTicketSent((SupportTicket) o);
            }
        };
    }

    /**
     * Creates support ticket subject(category names) callback
     */
    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback(getActivity(), false) {
            public void onSupportInfoReceived(SupportInfo supportInfo) {
                // Replaces the subjects, then rebuilds the adapter, so spinner positions match the
                // new array before any selection is set.
                mTicketSubjects = supportInfo.getTicketSubjects();
                setSpinnerAdapter();
                hideProgressModal();
                // The report defaults are applied after the adapter exists, because setSelection
                // needs the entries; the message embeds the username through a format string.
                if (mUserToReport != null) {
                    mSpinner.setSelection(getIndex(REPORT_USER));
                    mMessage.setText(getString(R.string.skz_report_player_message_format, mUserToReport));
                }
            }

            @Override
            public void failure(LanravoError lanravoError) {
                hideProgressModal();
            }

            @Override
            public void success(Object o) {
                onSupportInfoReceived((SupportInfo) o);
            }
        };
    }

    /**
     * Instance initiator method
     * @return Access the view fragment
     */
    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    /**
     * Instance initiator method with argument
     * @return Access the view fragment
     */
    public static ContactUsFragment newInstance(String username) {
        ContactUsFragment fragment = new ContactUsFragment();
        // A null or empty username gives a fragment without arguments, which onCreate treats as a
        // normal contact request.
        if (!TextUtils.isEmpty(username)) {
            // in case we are passed a username string set the args
            Bundle args = new Bundle();
            fragment.setArguments(args);
            args.putString(ARG_USERNAME, username);
        }

        return fragment;
    }

    /**
     * set the layout for the category names
     */
    private void setSpinnerAdapter() {
        // Uses the custom item layout for the closed spinner and the platform dropdown layout for
        // the open list; mTicketSubjects must be non-null here.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.ticket_subject_spinner_item, mTicketSubjects);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * Sets user and api instances
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The API clients and the stored user are fetched here, so they exist before onCreateView
        // makes its request and before the send button can be pressed.
        ApiClient client = ApiClient.getInstance(activity);
        mUserApi = client.user();
        mLanravoApi = client.api();
        mUser = LanravoUserPreferences.instance(activity).getUser();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read on every creation, including recreation, so the report target
        // survives configuration changes.
        if (getArguments() != null && getArguments().containsKey(ARG_USERNAME)) {
                // if a username is to be to be reported
                mUserToReport = getArguments().getString(ARG_USERNAME);
        } else {
            mUserToReport = null;
        }

    }

    /**
       Sets up view for fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        byIdWithClick(view, R.id.skz_contact_us_send_button, mSendListener);
        mSpinner = (Spinner) byId(view, R.id.skz_contact_us_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mMessage = (EditText) byId(view, R.id.ticket_text);
        // On recreation the saved message is restored, and the saved subjects are used instead of
        // being fetched again when they were saved; otherwise they are requested.
        if (savedInstanceState != null) {
            mMessage.setText(savedInstanceState.getString(SUPPORT_MESSAGE));
            mTicketSubjects = savedInstanceState.getStringArray(TICKET_SUBJECTS);
        }
        // A saved state without subjects, because the request had not returned before saving,
        // falls through to a fresh request.
        if (savedInstanceState != null && mTicketSubjects != null) {
            setSpinnerAdapter();
        } else {
            // get available ticket subjects
            showProgressModal();
            mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        }
        return view;
    }

    /**
     * Stores the selected ticket subject
     */
    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(
                AdapterView<?> parentView,
                View view,
                int position,
                long id) {
            // The position indexes mTicketSubjects directly, which relies on the adapter being
            // built from that same array.
            mSubject = mTicketSubjects[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
            // With nothing selected, the first subject is used.
            mSubject = mTicketSubjects[0];
        }
    };

    /**
     * creates new support ticket
     */
    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String message = mMessage.getText().toString();
            // Empty text is never sent: an error dialog is shown instead, and no progress modal is
            // opened.
            if (!TextUtils.isEmpty(message)) {
                showProgressModal();
                SupportTicket ticket = SupportTicket.createContactUsSupportTicket(mSubject, message);
                // The ticket is sent for the user loaded in onAttach; the callback hides the
                // progress modal on both success and failure.
                mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());
            } else {
                GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error, false,
                        true).show(getFragmentManager());
            }
        }
    };

    /**
       save instance state for smooth state handling when view is disturbed
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Subjects are saved even when null, so onCreateView can tell whether a fetch completed;
        // the message is saved only when non-empty.
        outState.putStringArray(TICKET_SUBJECTS, mTicketSubjects);
        String message = mMessage.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            outState.putString(SUPPORT_MESSAGE, message);
        }
        super.onSaveInstanceState(outState);
    }

}
