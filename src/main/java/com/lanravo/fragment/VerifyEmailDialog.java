/*
 * Dialog that confirms or changes the user's email, asks the server for a verification email, and
 * polls the user record every ten seconds until it reports the email verified, then notifies the
 * target fragment and closes. A poll starts in onCreate. mEmailPoll fetches the user, and
 * mUserCallback reposts it on mSendButton while the dialog is resumed, so onPause's
 * removeCallbacks stops the chain and onResume restarts it once an email has been sent. The send
 * button either requests verification for the stored email or first patches the user with the
 * typed one, and switchToEmailSent records that step in mEmailSent.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Error;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.util.regex.Matcher;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class VerifyEmailDialog extends OverlayDialogFragment {
    /**
     * Delay between polls in milliseconds, passed to postDelayed.
     */
    private static final long TEN_SECONDS = 10 * 1000;

    private LanravoUserPreferences mPrefs;
    private UserApi mUserApi;
    /**
     * Cached user, refreshed from preferences after every user fetch so the email and verification
     * state are current.
     */
    private User mUser;
    /**
     * Set only when the target fragment implements VerifyEmailListener; null otherwise, and each
     * use checks for that.
     */
    private VerifyEmailListener mListener;

    private EditText mEmailInput;
    private Button mSendButton;
    private Button mOkayButon;

    /**
     * Set once a verification email or an email change succeeds; gates restarting the poll in
     * onResume.
     */
    private boolean mEmailSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = LanravoUserPreferences.instance(getActivity());
        mUser = mPrefs.getUser();
        mUserApi = ApiClient.getInstance(getActivity()).user();
        // Runs before the view exists; mUserCallback ignores the result unless the dialog is
        // resumed by then, so this first poll continues only if its response arrives after
        // onResume.
        mEmailPoll.run();
        if (getTargetFragment() instanceof VerifyEmailListener) {
            mListener = (VerifyEmailListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFullscreen(true);
        View result = inflater.inflate(R.layout.skz_fragment_verify_email, container, false);
        mEmailInput = byId(result, R.id.skz_verify_email_input);
        mEmailInput.addTextChangedListener(mEmailWatcher);
        mSendButton = byIdWithClick(result, R.id.skz_verify_email_send, mSendListener);
        mOkayButon = byIdWithClick(result, R.id.skz_verify_email_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        // Setting the text fires mEmailWatcher, which enables Send only if the stored email
        // matches the address pattern; with no stored email Send starts disabled.
        if (mUser.getEmail() != null) {
            mEmailInput.setText(mUser.getEmail());
        } else {
            mSendButton.setEnabled(false);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polls are posted on mSendButton's message queue, so removing them there cancels a
        // pending one; a request already sent is handled by the isResumed checks.
        mSendButton.removeCallbacks(mEmailPoll);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mEmailSent) {
            // Removed first so a poll already queued is not doubled into two parallel chains.
            mSendButton.removeCallbacks(mEmailPoll);
            mEmailPoll.run();
        }
    }

    private TextWatcher mEmailWatcher = new ViewUtils.TextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Checks the whole field text, not only the changed range, on every edit.
            final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText());
            mSendButton.setEnabled(matcher.matches());
        }
    };

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(mEmailInput);
            // Stops polling during the send; switchToEmailSent does not restart it, so polling
            // resumes at the next onResume.
            if (mEmailPoll != null) {
                mSendButton.removeCallbacks(mEmailPoll);
            }
            ProgressModalDialog.show(getFragmentManager());

            // An unchanged, non-empty stored email only needs a verification request; any other
            // input is saved to the user first.
            if (mUser.getEmail() != null && mUser.getEmail().length() > 0 && TextUtils.equals(mEmailInput.getText(), mUser.getEmail())) {
                sendEmailVerification();
            } else {
                UserApi.UserPatch userPatch = new UserApi.UserPatch();
                userPatch.email = mEmailInput.getText().toString();
                mUserApi.updateUser(mUser.getId(), userPatch, new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        // A successful email change switches to the sent state without calling
                        // sendEmailVerification.
                        switchToEmailSent();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        try {
                            GeneralAlertDialog dialog;
                            Error lanravoError = GeneralAlertDialog.errorFromRetrofitError(error);
                            // An error tied to the email parameter gets the email validation
                            // dialog type; any other error shows the server's message.
                            if (isEmailError(lanravoError)) {
                                dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
                            } else {
                                dialog = GeneralAlertDialog.newInstance(lanravoError.message);
                            }
                            if (dialog != null) {
                                GeneralAlertDialog.setShowCancelButton(false);
                                GeneralAlertDialog.setShowOkButton(true);
                                dialog.show(getActivity().getSupportFragmentManager());
                            }
                        } catch (Exception e) {
                            Timber.e("Verifying email failed");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    private boolean isEmailError(Error lanravoError) {
        return "email".equals(lanravoError.param);
    }

    /**
     * Refreshes the user first: if the email is already verified, the dialog notifies the listener
     * and closes instead of sending another email.
     */
    private void sendEmailVerification() {
        mUserApi.getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                mPrefs.updateUser(user);
                mUser = mPrefs.getUser();
                if (mUser.isEmailVerified()) {
                    ProgressModalDialog.dismiss(getFragmentManager());
                    if (mListener != null) {
                        mListener.onEmailVerified();
                    }
                    dismiss();
                } else {
                    mUserApi.sendEmailVerification(mUser.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(getActivity()) {
                        @Override
                        public void success(Response response) {
                            ProgressModalDialog.dismiss(getFragmentManager());
                            switchToEmailSent();
                        }

                        @Override
                        public void failure(LanravoError error) {
                            // On failure only the progress dialog is dismissed; mEmailSent stays
                            // as it was.
                            ProgressModalDialog.dismiss(getFragmentManager());

                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(getFragmentManager());
            }
        });
    }

    /**
     * Enters the sent state: Send becomes Resend, and the OK button appears so the user can close
     * the dialog.
     */
    private void switchToEmailSent() {
        mEmailSent = true;
        mSendButton.setText(R.string.skz_verify_email_resend);
        mOkayButon.setVisibility(View.VISIBLE);

    }

    private Runnable mEmailPoll = new Runnable() {
        @Override
        public void run() {
            mUserApi.getUser(mUserCallback);
        }
    };

    private Callback<User> mUserCallback = new Callback<User>() {
        @Override
        public void success(User user, Response response) {
            // Preferences are updated even when the result is then ignored, so later readers of
            // the preferences get the latest user.
            mPrefs.updateUser(user);
            mUser = mPrefs.getUser();
            // A paused or dismissed dialog polls no more; onResume polls again once an email is sent.
            if (!isResumed()) { return; }
            // Verified: the target fragment is notified and the dialog closes, and nothing is
            // reposted, so polling ends.
            if (mUser.isEmailVerified()) {
                if (mListener != null) {
                    mListener.onEmailVerified();
                }
                dismiss();
            } else {
                // Not verified yet; poll again later
                mSendButton.postDelayed(mEmailPoll, TEN_SECONDS);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed poll retries after the same ten-second delay while the dialog is resumed.
            if (!isResumed()) { return; }
            mSendButton.postDelayed(mEmailPoll, TEN_SECONDS);
        }
    };

    /**
     * Implemented by the target fragment to learn that verification has completed.
     */
    public interface VerifyEmailListener {
        void onEmailVerified();
    }
}
