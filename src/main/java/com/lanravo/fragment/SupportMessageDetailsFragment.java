/*
 * Shows one support ticket and lets the user reply to it. The ticket arrives through newInstance
 * as a plain field. onCreateView fills the header views from it and from the stored user, and
 * shows a progress dialog while it requests the ticket's comments for the vertical list. The reply
 * button works in two steps, tracked by mIsComposing: the first click opens the reply field, and
 * later clicks post its text as a comment. A successful post shows an alert whose OK button pops
 * this fragment off the back stack.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.support.SupportMessageDetailsAdapter;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class SupportMessageDetailsFragment extends BaseHomeFragment {

    /**
     * Tag for the progress dialog shown while comments load, separate from the modal used by
     * showProgressModal.
     */
    private static final String TAG_CHECK_CODE = "CHECK_CODE";

    EditText mReplyContent;
    UserApi mUserApi;
    SupportTicket supportTicket;

    FontTextView mDate;
    FontTextView mSubject;
    FontTextView mFrom;
    FontTextView mTo;
    FontTextView mTicketID;

    FontButton mSendButton;
    RecyclerView mList;

    /**
     * Starts false, so the first reply click only opens the editor; nothing shown sets it back, so
     * every later click sends.
     */
    boolean mIsComposing;
    ProgressModalDialog progressModalDialog;

    public SupportMessageDetailsFragment() {
    }

    private View.OnClickListener mReplyEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // First click: reveal the hidden reply field, relabel the button as send, and focus
            // the field so the soft keyboard has a target.
            if (!mIsComposing) {
                mIsComposing = true;
                mReplyContent.setVisibility(View.VISIBLE);
                mSendButton.setText(getResources().getText(R.string.skz_contact_us_send));
                mReplyContent.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mReplyContent, InputMethodManager.SHOW_IMPLICIT);

            } else {
                // The ticket id is read back from the mTicketID view, which onCreateView filled
                // from supportTicket.getId(); the user id comes from stored preferences.
                ApiClient.getInstance(getActivity()).user().addSupportTicketComment(
                        LanravoUserPreferences.instance(getActivity()).getUser().getId(),
                        mTicketID.getText().toString(),
                        new SupportTicketComment(mReplyContent.getText().toString()),
                        getAddSupportTicketCommentCallback());
                showProgressModal();
            }
        }
    };


    /**
     * Captures the fragment manager when the request starts, so the success alert and the
     * back-stack pop use it even if the fragment changes state before the response.
     */
    private Callback<SupportTicket> getAddSupportTicketCommentCallback() {
        final FragmentManager fragmentManager = getFragmentManager();

        return new LanravoCallback<SupportTicket>(getActivity(), false) {

            @Override
            public void success(SupportTicket supportTicket) {
               hideProgressModal();

                // listener for capturing when user clicks the ok button after the
                // reply has been sent
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                };

                GeneralAlertDialog alert = GeneralAlertDialog.newInstance(
                        R.string.skz_contact_us_success_title,
                        R.string.skz_contact_us_success_message, R.string.skz_sign_in_okay);

                // there is no cancel button in this GeneralAlertDialog
                GeneralAlertDialog.setShowCancelButton(false);

                // set the listener for this general alert dialog
                GeneralAlertDialog.setListener(listener);

                // setShowCancelButton and setListener are static on GeneralAlertDialog, so they
                // are set before show to apply to this alert; OK then pops this fragment and
                // returns to the previous screen.
                alert.show(fragmentManager);
            }

            @Override
            public void failure(LanravoError error) {
               // Only the modal is hidden; the reply text stays and mIsComposing is still true, so
               // the next click resends it.
               hideProgressModal();
            }
        };
    }

    /**
     * Storing the ticket in a field instead of an arguments bundle means a fragment the system
     * recreates has a null ticket, which onCreateView handles by popping itself.
     */
    public static SupportMessageDetailsFragment newInstance(SupportTicket supportTicket) {
        SupportMessageDetailsFragment fragment = new SupportMessageDetailsFragment();
        fragment.supportTicket = supportTicket;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.skz_fragment_support_message_details, container, false);

        // A fragment recreated by the system has no ticket to show, so it leaves the back stack.
        if (supportTicket == null) {
            // Returns the inflated but unfilled view, since every later step dereferences
            // supportTicket.
            getFragmentManager().popBackStack();
            return view;
        }

        LanravoUserPreferences preferences = new LanravoUserPreferences(getActivity().getApplicationContext());

        mDate = byId(view, R.id.skz_message_details_date);
        mSubject = byId(view, R.id.skz_message_details_subject);
        mFrom = byId(view, R.id.skz_message_details_from);
        mTo = byId(view, R.id.skz_message_details_to);
        mTicketID = byId(view, R.id.skz_message_details_ticket_id);
        mReplyContent = byId(view, R.id.skz_reply_content);

        mDate.setText(SupportMessageAdapter.formatDate(supportTicket.getCreated_at()));
        mSubject.setText(supportTicket.getSubject());
        mFrom.setText(preferences.getUser().getUsername());
        mTo.setText(R.string.skz_message_details_lanravo_support);
        mTicketID.setText(supportTicket.getId());

        //Set description to black always
        mReplyContent.setTextColor(Color.BLACK);

        mSendButton = byId(view, R.id.support_message_reply_button);

        mList = byId(view, R.id.skz_support_messages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);
        mUserApi = ApiClient.getInstance(getActivity()).user();
        // Kept in a final local so the anonymous callback below can dismiss it on both success and
        // failure.
        final ProgressModalDialog progressDialog = ProgressModalDialog.newInstance();
        progressDialog.show(getFragmentManager(),TAG_CHECK_CODE);

        ViewUtils.byIdWithClick(view, R.id.support_message_reply_button, mReplyEmailListener);

        // The server returns the comments as a SupportTicket array for this user and ticket.
        mUserApi.getSupportTicketComments(preferences.getUser().getId(), supportTicket.getId(), new Callback<SupportTicket[]>() {
            @Override
            public void success(SupportTicket[] supportTickets, Response response) {
              // Arrays.asList wraps the response array in a fixed-size list view, and the new
              // adapter replaces any previous one.
              SupportMessageDetailsAdapter adapter = new SupportMessageDetailsAdapter(Arrays.asList(supportTickets));
                mList.setAdapter(adapter);
               progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed load only logs and closes the dialog, leaving the list empty with no
                // alert.
                Timber.e(error, "Could not get Support Message Comments");
                progressDialog.dismiss();
            }

        });

        return view;
    }

}
