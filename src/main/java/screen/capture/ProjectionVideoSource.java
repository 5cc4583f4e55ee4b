/*
 * Feeds screen contents into a MediaCodec encoder by mirroring the display through a
 * MediaProjection onto the encoder's input surface. When the encoder starts, it takes an input
 * surface from the encoder, gets a projection from the stored permission result, and creates a
 * virtual display on that surface; the caller blocks until the display reports resumed. A codec
 * reset tears down the projection and display on the handler thread, takes a new surface and
 * rebuilds both. One handler thread, a shared handler and a display listener are static and shared
 * by every instance, while release stops and frees the per-instance resources.
 */
package screen.capture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;

import game.sdk.recorder.session.RecordingSession;

import java.util.Map;
import java.util.concurrent.Semaphore;

public class ProjectionVideoSource extends VideoSource {

    private static String logTag = "ProjectionVideoSource";
    /**
     * The first instance constructed creates and starts this thread, and every later instance
     * reuses it; its looper runs all handler callbacks of this class.
     */
    private static HandlerThread handlerThread;
    private static Handler sharedHandler;
    /**
     * Per-instance handler on the shared thread; virtual display and projection callbacks and the
     * reset task run here, so the blocking methods that wait on them must not be called from this
     * thread.
     */
    private Handler callbackHandler;

    private int resultCode;
    /**
     * Permission result from the screen capture request, reused each time createMediaProjection
     * asks for a new projection.
     */
    private Intent resultData;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;

    private Surface inputSurface;
    private MediaProjection.Callback projectionCallback;
    private VirtualDisplay virtualDisplay;

    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnWindowFocusChangeListener focusChangeListener;
    private ViewTreeObserver.OnWindowAttachListener windowAttachListener;

    /**
     * Static, so only the first instance registers it, and its events are delivered on the shared
     * handler thread; it only logs them.
     */
    private static DisplayManager.DisplayListener displayListener;

    @SuppressLint("NewApi")
    public ProjectionVideoSource(Activity act, int resultCode, Intent resultData) {

        /*
         * Initialize static variables
         */
        if(handlerThread == null) {
            handlerThread = new HandlerThread("com.example.sdk.ProjectionVideoSource");
            handlerThread.start();
        }

        //Track Window focus changes
        View currentFocusView = act.getCurrentFocus();
        // Focus and attach listeners are registered only when the activity has a focused view;
        // otherwise both stay null and release skips removing them.
        if (currentFocusView != null) {
            viewTreeObserver = currentFocusView.getViewTreeObserver();
            if (viewTreeObserver != null) {
                focusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(final boolean hasFocus) {
                        if (hasFocus) {
                            Log.v(logTag, "Window Focus CHANGED to TRUE");
                        } else {
                            Log.v(logTag, "Window Focus CHANGED to FALSE");
                        }
                    }
                };

                windowAttachListener = new ViewTreeObserver.OnWindowAttachListener() {
                    @Override
                    public void onWindowAttached() {
                        Log.v(logTag, "Window ATTACHED");
                    }

                    @Override
                    public void onWindowDetached() {
                        Log.v(logTag, "Window DETACHED");
                    }
                };

                viewTreeObserver.addOnWindowFocusChangeListener(focusChangeListener);
                viewTreeObserver.addOnWindowAttachListener(windowAttachListener);
            }
        }

        if(sharedHandler == null) {
            sharedHandler = new Handler(handlerThread.getLooper());
        }
        callbackHandler = new Handler(handlerThread.getLooper());

        this.resultCode = resultCode;
        this.resultData = resultData;

        // The string literal equals the platform's media projection service name, and "display"
        // below likewise names the display service.
        this.projectionManager = (MediaProjectionManager) act.getSystemService("media_projection");

        if(displayListener == null){
            DisplayManager displayManager = (DisplayManager) act.getSystemService("display");
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    Log.v(logTag, "Display ADDED");
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    Log.v(logTag, "Display CHANGED");
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    Log.v(logTag, "Display REMOVED");
                }
            };

            displayManager.registerDisplayListener(displayListener, new Handler(handlerThread.getLooper()));
        }
    }

    @Override
    public Map<String, Object> buildSessionExtras(final Map<String, Object> data, final MediaRecorder recorder) {
        // Returns null rather than an empty map; this source adds no session or output extras, and
        // getStats likewise returns null.
        return null;
    }

    @Override
    public Map<String, Object> buildOutputExtras(final Map<String, Object> data, final MediaRecorder recorder) {
        return null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRecorderStarted(MediaRecorder recorder) {
    }

    @Override
    public void onDetach() {
        //Nothing to do
    }

    @Override
    public void onPrepare() {
        //Nothing to do
    }

    @Override
    public void onRecorderPrepared(MediaRecorder recorder) {
        //Nothing to do
    }

    @Override
    public void onEncoderConfigured(RecordingSession session, MediaCodec encoder) {
        //Nothing to do
    }

    @Override
    @SuppressLint("NewApi")
    public void onStart() {
        //Nothing to do
    }

    @Override
    @TargetApi(21)
    public void onEncoderStarted(MediaCodec encoder) {
        // Order matters: the surface must exist before the virtual display draws into it, and the
        // projection must exist before the display is created from it.
        inputSurface = encoder.createInputSurface();
        createMediaProjection();
        createVirtualDisplay();
    }

    @Override
    public void onSessionEnd() {
        //Nothing to do
    }

    @Override
    public void onStop() {
        //Nothing to do
    }

    @Override
    public Map<String, Object> getStats() {
        return null;
    }

    @TargetApi(21)
    private void createMediaProjection() {
        Log.d(logTag, "CREATE Media Projection");
        try {
            // Failures are logged and not rethrown, so mediaProjection keeps whatever value it
            // held before.
            this.mediaProjection = projectionManager.getMediaProjection(this.resultCode, this.resultData);
        } catch (Exception e) {
            Log.d(logTag, "Exception on fetching MediaProjection: " + e);
        }
        // This callback is built once and registered with each projection before its virtual display is created.
        if (projectionCallback == null) {
            // The anonymous callback overrides nothing, so projection stop events are not acted
            // on.
            projectionCallback = new MediaProjection.Callback() {
            };
        }
    }

    @TargetApi(21)
    private void createVirtualDisplay() {

        // Starts with zero permits; onResumed, running on callbackHandler's thread, releases one,
        // which lets the acquire below return.
        final Semaphore ready = new Semaphore(0);

        final VirtualDisplay.Callback virtualDisplayCallback = new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                Log.i(logTag, "Virtual Display PAUSED");
            }

            @Override
            public void onResumed() {
                Log.i(logTag, "Virtual Display RESUMED");
                ready.release();
            }

            @Override
            public void onStopped() {
                Log.i(logTag, "Virtual Display STOPPED");
            }
        };
        Log.d(logTag, "CREATE virtual display");

        mediaProjection.registerCallback(projectionCallback, callbackHandler);
        // Display size comes from the RecorderConfig singleton; 120 is passed as the density in
        // dpi and 16 as the flags value, and frames are rendered into inputSurface.
        this.virtualDisplay = mediaProjection.createVirtualDisplay("example", RecorderConfig.getInstance().width, RecorderConfig.getInstance().height, 120, 16,
                this.inputSurface, virtualDisplayCallback, callbackHandler);

        // Block until the virtual display reports that it has resumed
        Log.i(logTag, "WAIT for Virtual Display");
        // Waits with no timeout and ignores interrupts, so it returns only after onResumed fires.
        ready.acquireUninterruptibly();
        Log.i(logTag, "DONE Waiting for Virtual Display");
    }

    @Override
    public void applyConfig(Map<String, Object> config) {

    }

    @Override
    public void onEncoderCreated(MediaCodec encoder) {
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
    }

    @TargetApi(21)
    @Override
    public void onCodecReset(MediaCodec encoder) {

        // The stop task releases this once the old projection and display are gone and a new
        // surface exists.
        final Semaphore done = new Semaphore(0);
        Log.v(logTag,"RESET MediaCodec");

        // Stop Task
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                Log.v(logTag,"STOP Media Projection");
                // Stop Projection
                mediaProjection.stop();
                mediaProjection = null;

                Log.v(logTag,"RELEASE Virtual Display");
                // Release virtual display
                virtualDisplay.release();
                virtualDisplay = null;


                Log.d(logTag,"CREATE new surface");
                // The new surface comes from the same encoder and replaces the field that
                // createVirtualDisplay reads.
                inputSurface = encoder.createInputSurface();

                done.release();
            }
        };

        // Run the task on the callback handler thread
        callbackHandler.post(stopTask);

        // Acquire semaphore (block till task finishes)
        done.acquireUninterruptibly();

        // Re-create media projection
        createMediaProjection();
        // Re-create virtual display
        createVirtualDisplay();
    }

    @Override
    @SuppressLint("NewApi")
    public void release() {

        // The projection is stopped before the display and surface are released; each field is
        // nulled so a later call skips that step.
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
            this.mediaProjection = null;
            Log.d(logTag, "Media Projection RELEASED");
        }

        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
            this.virtualDisplay = null;
            Log.d(logTag, "Virtual display RELEASED");
        }

        if (this.inputSurface != null) {
            this.inputSurface.release();
            Log.d(logTag, "Surface RELEASED");
            this.inputSurface = null;
        }

        // Listeners are non-null only if the constructor found a focused view, in which case
        // viewTreeObserver is also set.
        if(focusChangeListener != null){
            viewTreeObserver.removeOnWindowFocusChangeListener(focusChangeListener);
        }
        if(windowAttachListener != null){
            viewTreeObserver.removeOnWindowAttachListener(windowAttachListener);
        }
    }

    @Override
    public void onDestroy() {
        //Nothing to do
    }

}
