package com.lanravo.fragment;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import retrofit.LanravoError;

/**
 * Asks for the user's e-mail address and saves it on the account, then calls back the target
 * fragment (CaptureEmailListener.onAccountSaved), which reads the stored user again. Shown
 * non-cancelable, it has no cancel button.
 */
public class CaptureEmailFragment extends OverlayDialogFragment {

    /**
     * Why the e-mail is asked for, which picks the prompt.
     */
    public enum UserType {
        /** To secure the account (contact, Ticketz prizes, account screen). */
        ACCOUNT,
        /** After a deposit or purchase, for the receipts. */
        DEPOSITOR
    }

    public interface CaptureEmailListener {
        void onAccountSaved();
    }

    /**
     * Argument key; the fragment must be made by newInstance or getArguments is null.
     */
    private static final String ARG_USER_TYPE = ".userType";

    private EditText mEmailInput;
    private Button mSaveButton;

    public static CaptureEmailFragment newInstance(UserType userType) {
        CaptureEmailFragment fragment = new CaptureEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER_TYPE, userType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.skz_fragment_capture_email, container, false);

        TextView prompt = ViewUtils.byId(root, R.id.skz_capture_email_prompt);
        // Any value but DEPOSITOR gets the account prompt.
        prompt.setText(getArguments().getSerializable(ARG_USER_TYPE) == UserType.DEPOSITOR
                ? R.string.skz_capture_email_depositor_prompt : R.string.skz_capture_email_account_prompt);

        mEmailInput = ViewUtils.byId(root, R.id.skz_capture_email_input);
        mSaveButton = ViewUtils.byIdWithClick(root, R.id.skz_capture_email_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEmail();
            }
        });
        // Enabled only while the input reads as an e-mail address.
        mSaveButton.setEnabled(false);
        mEmailInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked on every change, so empty or partial input keeps the button off.
                mSaveButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s).matches());
            }
        });

        View cancel = ViewUtils.byIdWithClick(root, R.id.skz_capture_email_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The cancel button shows only when the dialog is cancelable.
        ViewUtils.show(cancel, isCancelable());
        return root;
    }

    private void saveEmail() {
        ViewUtils.hideKeyboard(mEmailInput);
        // Taken now, while attached: success still stores the user after the fragment has gone.
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity());
        UserApi.UserPatch patch = new UserApi.UserPatch();
        // Sent as typed; the button only enables on input that matched the address pattern.
        patch.email = mEmailInput.getText().toString();
        // Shown before the request; both callbacks dismiss it while attached.
        ProgressModalDialog.show(getFragmentManager());
        // Failures show the default error dialog (the server's message, e.g. an address in use);
        // this dialog stays open for another try.
        ApiClient.getInstance(getActivity()).user().updateUser(prefs.getUser().getId(), patch,
                new LanravoCallback<User>(getActivity()) {
                    @Override
                    public void success(User user) {
                        // Stored even if this fragment is gone, so the saved address is not lost.
                        prefs.updateUser(user);
                        // Once detached there is no manager or target to use.
                        if (!isAdded()) {
                            return;
                        }
                        ProgressModalDialog.dismiss(getFragmentManager());
                        dismiss();
                        if (getTargetFragment() instanceof CaptureEmailListener) {
                            ((CaptureEmailListener) getTargetFragment()).onAccountSaved();
                        }
                    }

                    @Override
                    public void failure(LanravoError lanravoError) {
                        // Only the progress is closed; this dialog stays open for another try.
                        if (isAdded()) {
                            ProgressModalDialog.dismiss(getFragmentManager());
                        }
                    }
                });
    }
}
