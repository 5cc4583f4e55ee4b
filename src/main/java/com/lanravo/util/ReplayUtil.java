/*
 * Streams the device screen as H.264 video over RTSP to a server named in the replay settings, for
 * matches flagged to record a replay. startReplay checks its preconditions on the calling thread,
 * then defers setup until the given activity next resumes. At that point a lifecycle listener
 * posts the setup work to a background handler thread. All state is static, so one stream exists
 * at a time; stopReplay stops it and clears the fields so that a later start can run.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import screen.capture.ProjectionVideoSource;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import timber.log.Timber;

/**
 * Class that handles Replay functionality
 */

public class ReplayUtil {

    private static final String TAG = "ReplayUtil";
    /**
     * Created on first use and reused by every later replay; its thread keeps running after a
     * replay stops.
     */
    private static Handler mHandler;

    /**
     * A non-null client marks a replay as active, and startReplay returns early while it is set.
     */
    private static RtspClient mClient;
    private static Session mSession;
    private static ProjectionVideoSource mVideoSource;

    public static void startReplay(final Activity activity, final Match match, Tournament tournament) {
        if (mClient != null) {
            Timber.i("Replay was already started");
            return;
        }
        if (Build.VERSION.SDK_INT < 21) {
            Timber.i("OS version does not support streaming");
            return;
        }

        try {
            final LanravoPreferences preferences = LanravoPreferences.instance(activity.getApplicationContext());
            final LanravoUserPreferences userPreferences =
                    LanravoUserPreferences.instance(activity.getApplicationContext());
            final ReplaySettings settings = preferences.getReplaySetting();

            // Nothing starts unless settings exist and the match's recordReplay flag is exactly
            // TRUE; a null flag counts as false.
            if (settings == null || tournament == null || match == null ||
                    !Boolean.TRUE.equals(match.getRecordReplay())) {
                return;
            }

            if (mHandler == null) {
                final HandlerThread handlerThread = new HandlerThread("com.lanravo.sdk.replays");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());
            }

            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    final Player player = match.getPlayerByUser(userPreferences.getUser());
                    if (player == null) {
                        Timber.e("Could not find player in tournament");
                        return;
                    }

                    // The projection result code and data are read from LanravoContext when the
                    // runnable runs, not when startReplay is called.
                    mVideoSource = new ProjectionVideoSource(activity, LanravoContext.getReplayResultCode(),
                            LanravoContext.getReplayResultData());
                    final VideoQuality vb = new VideoQuality();
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics );
                    // Size is in density-independent pixels, rounded down to a multiple of 16: at
                    // density 3.0, 1080 px wide gives 360 and then 352, and 1920 px tall gives
                    // 640, which stays 640.
                    int height = (int)( metrics.heightPixels / metrics.density);
                    height = (int)(height/16) * 16;
                    int width = (int)( metrics.widthPixels / metrics.density);
                    width = (int)(width/16) * 16;
                    // The portrait preference picks the axis: in portrait resX is the width and
                    // resY the height, and otherwise the two are swapped.
                    vb.resX = preferences.isPortraitOrientation() ? width : height;
                    vb.resY = preferences.isPortraitOrientation() ? height : width;
                    vb.framerate = settings.getFrameRate();
                    vb.bitrate = settings.getBitRate();

                    // Start the streaming session with video support
                    mSession = SessionBuilder.getInstance()
                            .setContext(activity.getApplicationContext()).setAudioEncoder(SessionBuilder.AUDIO_NONE)
                            .setVideoEncoder(SessionBuilder.VIDEO_H264).setTimeToLive(1)
                            .setVideoSource(mVideoSource).build();
                    mSession.getVideoTrack().setVideoQuality(vb);

                    mClient = new RtspClient();
                    mClient.setSession(mSession);
                    mClient.setCredentials(settings.getLogin(), settings.getPassword());
                    // This runs on the handler thread, so any exception here, such as from parsing
                    // the port, is not caught by startReplay.
                    mClient.setServerAddress(settings.getHost(), Integer.parseInt(settings.getPort()));
                    // The stream path is the application name followed by the player's id, for
                    // example /app/42.
                    mClient.setStreamPath("/" + settings.getApplicationName() + "/" + player.getId());
                    // Any protocol value other than exactly "udp", null included, selects TCP.
                    mClient.setTransportMode("udp".equals(settings.getNetworkProtocol()) ? RtspClient.TRANSPORT_UDP : RtspClient.TRANSPORT_TCP);
                    // Connect to the streaming server
                    mClient.startStream();
                }
            };

            new ActivityResumeListener(activity, action);
        } catch (Exception e) {
            Timber.e(e, "Could not start replay");
            stopReplay();
        }
    }

    /**
     * Can be called with no stream running, since the null check skips stopStream; the finally
     * block clears all three fields even if stopStream throws.
     */
    public static void stopReplay() {
        try {
            if (mClient != null) {
                mClient.stopStream();
            }
        } catch (Exception e) {
            Timber.e(e, "Could not stop replay");
        } finally {
            mClient = null;
            mSession = null;
            mVideoSource = null;
        }
    }

    /**
     * A one-shot listener that registers itself with the Application and removes itself the first
     * time the target activity resumes.
     */
    private static class ActivityResumeListener  implements Application.ActivityLifecycleCallbacks {

        private Activity gameActivity;

        private Runnable resumeAction;

        public ActivityResumeListener(Activity gameActivity, Runnable resumeAction) {
            this.gameActivity = gameActivity;
            this.resumeAction = resumeAction;
            ((Application) gameActivity.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "Game activity resumed");
            // The callback fires for any activity in the application; only the game activity
            // schedules the action and ends the listening.
            if (activity == gameActivity) {
                if (resumeAction != null) {
                    // A zero delay queues the action on the handler thread instead of running it
                    // on the main thread that delivered this callback.
                    mHandler.postDelayed(resumeAction, 0);
                }
                ((Application) gameActivity.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
