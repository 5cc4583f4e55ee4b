// Stand-in for React Native's DevSupportManager (com.facebook.react.devsupport, 0.29 API): the developer
// tools of the runtime, on when the ReactInstanceManager was built with developer support. Its options
// (reload the JavaScript, debug it remotely, inspect elements) all act on a JavaScript engine, which
// does not exist here, so the options dialog offers nothing and is not shown.
package com.facebook.react.devsupport;

public class DevSupportManager {
    private boolean mDevSupportEnabled;

    public DevSupportManager(boolean devSupportEnabled) {
        mDevSupportEnabled = devSupportEnabled;
    }

    public boolean getDevSupportEnabled() {
        return mDevSupportEnabled;
    }

    public void setDevSupportEnabled(boolean devSupportEnabled) {
        mDevSupportEnabled = devSupportEnabled;
    }

    public void showDevOptionsDialog() {
    }
}
