package com.lanravo.util;

import java.security.SecureRandom;

public class RandomHelper {

    private static final String PASSWORD_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * 62 possible characters over 16 places gives 62^16 (about 4.8 × 10^28) passwords.
     */
    private static final int PASSWORD_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomHelper() {
    }

    /**
     * A random password for an account created without one (16 letters and digits); the SDK keeps
     * it so it can sign the user in again.
     */
    public static String generateTempPassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // nextInt(62) is uniform over the alphabet, so no character is favoured.
            password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }
}
