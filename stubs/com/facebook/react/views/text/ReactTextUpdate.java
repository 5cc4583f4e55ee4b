// Stand-in for React Native's ReactTextUpdate (com.facebook.react.views.text, 0.29 API): the styled text
// the layout pass made for a text view.
package com.facebook.react.views.text;

import android.text.Spannable;

public class ReactTextUpdate {
    private final Spannable mText;

    public ReactTextUpdate(Spannable text) {
        mText = text;
    }

    public Spannable getText() {
        return mText;
    }
}
