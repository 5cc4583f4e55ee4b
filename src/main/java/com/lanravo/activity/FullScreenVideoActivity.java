/*
 * Plays a video address full screen: showRemoteVideo puts the address into the launching intent,
 * and onCreate reads it back, hides the title and status bars, attaches the platform's playback
 * controls and starts playing.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanravo.R;

/**
 * Plays one replay full screen, with the platform's media controls; back returns to the replay
 * screen.
 */
public class FullScreenVideoActivity extends Activity {

    private static final String EXTRA_VIDEO_URI = ".videoUri";

    /**
     * Opens the player on the given video address.
     */
    public static void showRemoteVideo(Activity activity, String uri) {
        Intent intent = new Intent(activity, FullScreenVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skz_activity_full_screen_video);

        VideoView videoView = (VideoView) findViewById(R.id.skz_full_screen_video);
        MediaController controller = new MediaController(this);
        // Places the control bar over the video view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The address is read only from the extra written by showRemoteVideo; launching this
        // activity another way leaves it null.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URI)));
        videoView.requestFocus();
        videoView.start();
    }
}
