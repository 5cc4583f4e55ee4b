// Stand-in for React Native's ReactApplicationContext (com.facebook.react.bridge, 0.29 API): the React
// context of the whole application, given to native modules and view managers when they are created.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
