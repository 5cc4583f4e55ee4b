/*
 * Checks a password against a minimum length of six characters and keeps the outcome in a static
 * field, so the message lookup reflects whichever isValid call ran last.
 */
package com.lanravo.util;

import com.lanravo.R;

public class PasswordValidation {
    private static final int VALID = 0;
    private static final int LENGTH_TOO_SHORT = 1;
    private static final int MIN_LENGTH = 6;
    private static int errorCode;

    public static int getErrorMessageResourceId() {
        return (errorCode == LENGTH_TOO_SHORT) ? R.string.skz_password_too_short :
                R.string.skz_password_verification_error;
    }

    public static boolean isValid(String password) {
        errorCode = VALID;
        if (password.length() < MIN_LENGTH) {
            errorCode = LENGTH_TOO_SHORT;
        }

        return errorCode == VALID;
    }
}
