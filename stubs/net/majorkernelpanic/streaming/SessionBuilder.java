// Stand-in for libstreaming's SessionBuilder (net.majorkernelpanic.streaming), in the fork's form that
// takes a screen.capture.VideoSource for the video track (setVideoSource). One shared builder keeps the
// settings and builds sessions from them. Audio is not rebuilt, so only AUDIO_NONE is accepted.
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.video.VideoStream;

import screen.capture.VideoSource;

public class SessionBuilder {
    public static final int AUDIO_NONE = 0;
    public static final int VIDEO_NONE = 0;
    public static final int VIDEO_H264 = 1;

    private static SessionBuilder sInstance;

    private Context mContext;
    private int mVideoEncoder = VIDEO_NONE;
    private int mTimeToLive = 64;
    private VideoSource mVideoSource;

    public static synchronized SessionBuilder getInstance() {
        if (sInstance == null) {
            sInstance = new SessionBuilder();
        }
        return sInstance;
    }

    public SessionBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public SessionBuilder setAudioEncoder(int audioEncoder) {
        if (audioEncoder != AUDIO_NONE) {
            throw new IllegalArgumentException("Audio streaming is not available");
        }
        return this;
    }

    public SessionBuilder setVideoEncoder(int videoEncoder) {
        mVideoEncoder = videoEncoder;
        return this;
    }

    public SessionBuilder setTimeToLive(int timeToLive) {
        mTimeToLive = timeToLive;
        return this;
    }

    /** Where the video track's frames come from. */
    public SessionBuilder setVideoSource(VideoSource videoSource) {
        mVideoSource = videoSource;
        return this;
    }

    public Session build() {
        if (mContext == null) {
            throw new IllegalStateException("The context has not been set");
        }
        // Any encoder but VIDEO_NONE gives a video track, and no H.264 encoder is ever created.
        VideoStream video = mVideoEncoder == VIDEO_NONE ? null : new VideoStream(mVideoSource);
        return new Session(video, mTimeToLive);
    }
}
