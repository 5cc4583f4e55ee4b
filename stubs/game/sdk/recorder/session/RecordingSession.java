// Stand-in for the screen recorder SDK's RecordingSession (game.sdk.recorder.session): one recording,
// handed to a VideoSource when its encoder is configured. The recorder SDK is not rebuilt and nothing
// here reads a session's members.
package game.sdk.recorder.session;

public class RecordingSession {
}
