package com.lanravo.util;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that remembers the address it plays and the replay screen's state for it: whether
 * it is prepared and whether it is being shown full screen (FullScreenVideoActivity).
 */
public class MyMediaPlayer extends MediaPlayer {

    /**
     * Only stored here: setting it does not set the player's data source, which the caller has to
     * set separately.
     */
    private String mVideoURI;
    private boolean mIsPrepared;
    /**
     * False until setFullScreen(true) is called; nothing in this class changes it on its own.
     */
    private boolean mFullScreen;

    public String getVideoURI() {
        return mVideoURI;
    }

    public void setVideoURI(String videoURI) {
        mVideoURI = videoURI;
    }

    public void setIsPrepared(boolean isPrepared) {
        mIsPrepared = isPrepared;
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }
}
