// Stand-in for MoPub's MoPubErrorCode (repackaged as com.lanravo.mopub.mobileads): why an ad did not load.
package com.lanravo.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL("No ads found.");

    private final String mMessage;

    MoPubErrorCode(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
