// Stand-in for libstreaming's VideoQuality (net.majorkernelpanic.streaming.video): the frame rate, bit
// rate and resolution a video stream is encoded at.
package net.majorkernelpanic.streaming.video;

public class VideoQuality {
    /** Frames per second. */
    public int framerate;
    /** Bits per second. */
    public int bitrate;
    public int resX;
    public int resY;

    public VideoQuality() {
    }
}
