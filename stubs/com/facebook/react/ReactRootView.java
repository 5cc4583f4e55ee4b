// Stand-in for React Native's ReactRootView (com.facebook.react, 0.29 API): the view a JavaScript
// application is drawn in. No JavaScript runs here, so it stays a plain, empty FrameLayout; starting an
// application has its ReactInstanceManager create the React context.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mLaunchOptions;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle launchOptions) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mLaunchOptions = launchOptions;
        reactInstanceManager.attachRootView(this);
    }

    public void unmountReactApplication() {
        // Unlike React Native, the instance manager is not told the view is gone; only the fields
        // are cleared.
        mReactInstanceManager = null;
        mJSModuleName = null;
        mLaunchOptions = null;
    }

    /** The JavaScript application this view was started with. */
    public String getJSModuleName() {
        return mJSModuleName;
    }

    public Bundle getLaunchOptions() {
        return mLaunchOptions;
    }
}
