package com.lanravo.util;

/**
 * Told the new username once the username dialog has saved it.
 */
public interface UsernameInfoUpdateListener {

    void updateUsername(String username);
}
