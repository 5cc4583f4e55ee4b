// Stand-in for React Native's ReactTextView (com.facebook.react.views.text, 0.29 API): the native view of
// a JavaScript <Text>, a plain TextView.
package com.facebook.react.views.text;

import android.content.Context;
import android.widget.TextView;

public class ReactTextView extends TextView {
    public ReactTextView(Context context) {
        super(context);
    }
}
