package com.lanravo.fragment.dialog;

import com.lanravo.R;

/**
 * The failures GeneralAlertDialog explains with a fixed message, and the buttons each offers. The
 * positive button is Retry unless the type shows OK instead; a caller may still change the
 * dialog's button flags after building it.
 */
public enum GeneralAlertDialogType {
    /**
     * The server could not be reached: retry or cancel.
     */
    HTTP_CONNECTION_ERROR(R.string.skz_alert_http_connection_error, true, false),
    /**
     * The score report did not get through; it has to, so retry is the only choice.
     */
    TIMEOUT_ON_SUBMIT_SCORE(R.string.skz_alert_timeout_on_submit_score, false, false),
    /**
     * A score was reported for a match the game never started: a notice.
     */
    START_MATCH_ERROR(R.string.skz_alert_start_match_error, false, true),
    /**
     * The deposit got no answer: retry the same deposit, or cancel.
     */
    TIMEOUT_ON_DEPOSIT(R.string.skz_alert_timeout_on_deposit, true, false),
    /**
     * Joining the match got no answer: retry the join, or cancel.
     */
    TIMEOUT_ON_JOIN_MATCH(R.string.skz_alert_timeout_on_join_match, true, false),
    /**
     * The server refused the e-mail address: a notice.
     */
    EMAIL_VALIDATION_ERROR(R.string.skz_alert_email_validation_error, false, true);

    /**
     * String resource id of the message.
     */
    private final int mErrorMessage;
    private final boolean mShowCancel;
    private final boolean mShowOk;

    /**
     * Arguments are the message, then showCancel, then showOk. For example (false, false) gives
     * Retry only, and (false, true) gives OK only.
     */
    GeneralAlertDialogType(int errorMessage, boolean showCancel, boolean showOk) {
        mErrorMessage = errorMessage;
        mShowCancel = showCancel;
        mShowOk = showOk;
    }

    /**
     * @return the string resource of the message
     */
    public int getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * True adds Cancel beside the positive button.
     */
    public boolean isShowCancel() {
        return mShowCancel;
    }

    /**
     * @return true when OK replaces Retry
     */
    public boolean isShowOk() {
        // When true, the positive button reads OK instead of Retry.
        return mShowOk;
    }
}
