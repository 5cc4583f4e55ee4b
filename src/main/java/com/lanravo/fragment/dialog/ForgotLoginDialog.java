package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.util.ViewUtils;

import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Asks for the account's e-mail address and sends the server a password reset request for it.
 * Once the request is accepted the dialog closes and the host activity, a ResetPasswordListener,
 * tells the user to check the mail.
 */
public class ForgotLoginDialog extends OverlayDialogFragment {

    /**
     * Implemented by the host activity. It is called after this dialog is dismissed.
     */
    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }

    private EditText mEmailInput;
    private Button mSendButton;

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.skz_dialog_forgot_login, container, false);
        mEmailInput = ViewUtils.byId(root, R.id.skz_forgot_login_email);
        mSendButton = ViewUtils.byIdWithClick(root, R.id.skz_forgot_login_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetRequest();
            }
        });
        // Enabled only while the input reads as an e-mail address.
        mSendButton.setEnabled(false);
        mEmailInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every edit. The pattern only checks the form of the address; the
                // server can still refuse it.
                mSendButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s).matches());
            }
        });
        ViewUtils.byIdWithClick(root, R.id.skz_forgot_login_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    private void sendResetRequest() {
        // The keyboard is hidden before the progress modal covers the screen.
        ViewUtils.hideKeyboard(mEmailInput);
        UserApi.UserPatch withEmail = new UserApi.UserPatch();
        // Sent exactly as typed. The button was enabled only while this text matched the address
        // pattern.
        withEmail.email = mEmailInput.getText().toString();
        // The progress modal is dismissed in both callbacks while the fragment is still added.
        ProgressModalDialog.show(getFragmentManager());
        // Whoever asks is signed out, so a failure shows its message instead of the account
        // switcher (no sign-on); the dialog stays open for another try.
        ApiClient.getInstance(getActivity()).oauth().resetPassword(withEmail,
                new LanravoCallback<Response>(getActivity(), true, false) {
                    @Override
                    public void success(Response response) {
                        // The answer can arrive after the fragment is gone; its fragment manager
                        // and activity may then be unavailable.
                        if (!isAdded()) {
                            return;
                        }
                        // The modal is closed before this dialog, so nothing is left over the
                        // screen.
                        ProgressModalDialog.dismiss(getFragmentManager());
                        dismiss();
                        // A host that is not a ResetPasswordListener just sees the dialog close.
                        if (getActivity() instanceof ResetPasswordListener) {
                            ((ResetPasswordListener) getActivity()).resetPasswordRequestSent();
                        }
                    }

                    @Override
                    public void failure(LanravoError lanravoError) {
                        if (isAdded()) {
                            ProgressModalDialog.dismiss(getFragmentManager());
                        }
                    }
                });
    }
}
