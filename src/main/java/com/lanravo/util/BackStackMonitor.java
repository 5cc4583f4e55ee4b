package com.lanravo.util;

/**
 * A fragment that wants to handle the back key before the activity does.
 */
public interface BackStackMonitor {

    /**
     * @return true if the back press was handled and must go no further
     */
    boolean onBackPressed();
}
