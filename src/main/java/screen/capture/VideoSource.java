package screen.capture;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import game.sdk.recorder.session.RecordingSession;

import java.util.Map;

/**
 * A source of video frames for a recording session. The session calls these hooks through the
 * lifecycle of the recorder and the encoder; each does nothing unless a source overrides it.
 */
public abstract class VideoSource {

    public VideoSource() {
    }

    /**
     * Both extras hooks return null, not an empty map, unless a source overrides them.
     */
    public Map<String, Object> buildSessionExtras(Map<String, Object> data, MediaRecorder recorder) {
        return null;
    }

    public Map<String, Object> buildOutputExtras(Map<String, Object> data, MediaRecorder recorder) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDetach() {
    }

    public void onPrepare() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onSessionEnd() {
    }

    public void onDestroy() {
    }

    public void release() {
    }

    public void onRecorderStarted(MediaRecorder recorder) {
    }

    public void onRecorderPrepared(MediaRecorder recorder) {
    }

    /**
     * Unlike the other encoder hooks, this one also gets the recording session.
     */
    public void onEncoderConfigured(RecordingSession session, MediaCodec encoder) {
    }

    public void onEncoderCreated(MediaCodec encoder) {
    }

    /**
     * Called once the encoder runs; a source that draws into the encoder's input surface creates
     * it here.
     */
    public void onEncoderStarted(MediaCodec encoder) {
    }

    /**
     * Called after the encoder was reset; its input surface has to be created again.
     */
    public void onCodecReset(MediaCodec encoder) {
    }

    public void onFormatChanged(MediaFormat format) {
    }

    /**
     * Null when the source keeps no stats, so callers of this base version get null.
     */
    public Map<String, Object> getStats() {
        return null;
    }

    /**
     * Ignored unless overridden.
     */
    public void applyConfig(Map<String, Object> config) {
    }
}
