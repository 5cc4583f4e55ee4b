// Stand-in for libstreaming's VideoStream (net.majorkernelpanic.streaming.video), in the fork's form whose
// frames come from a screen.capture.VideoSource. The encoder is not rebuilt: the stream holds its source
// and quality, and releases the source when the session stops.
package net.majorkernelpanic.streaming.video;

import screen.capture.VideoSource;

public class VideoStream {
    private final VideoSource mVideoSource;
    private VideoQuality mQuality = new VideoQuality();

    public VideoStream(VideoSource videoSource) {
        mVideoSource = videoSource;
    }

    public void setVideoQuality(VideoQuality quality) {
        mQuality = quality;
    }

    public VideoQuality getVideoQuality() {
        return mQuality;
    }

    public void stop() {
        if (mVideoSource != null) {
            mVideoSource.release();
        }
    }
}
