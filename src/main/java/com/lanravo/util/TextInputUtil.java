package com.lanravo.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

public class TextInputUtil {

    private TextInputUtil() {
    }

    /**
     * For an OnEditorActionListener: true when the keyboard's Done action was chosen or Enter was
     * pressed down on a hardware keyboard.
     */
    public static boolean isTextInputFinished(int actionId, KeyEvent event) {
        // The keyboard's Done action can come with a null event, so the event is read only after
        // this check.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        // Only the down press counts, so one Enter does not report twice (down and up).
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
    }
}
