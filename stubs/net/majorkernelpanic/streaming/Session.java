// Stand-in for libstreaming's Session (net.majorkernelpanic.streaming): the tracks one RTSP client
// streams. Built by SessionBuilder; here it has a video track or none, and no audio.
package net.majorkernelpanic.streaming;

import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {
    private final VideoStream mVideoStream;
    private final int mTimeToLive;

    Session(VideoStream videoStream, int timeToLive) {
        mVideoStream = videoStream;
        mTimeToLive = timeToLive;
    }

    /** The video track, or null when the session was built without video. */
    public VideoStream getVideoTrack() {
        return mVideoStream;
    }

    /** The time to live of the session's packets. */
    public int getTimeToLive() {
        return mTimeToLive;
    }

    /** Stops the tracks. */
    public void stop() {
        if (mVideoStream != null) {
            mVideoStream.stop();
        }
    }
}
