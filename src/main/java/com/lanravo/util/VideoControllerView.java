/*
 * Attaches a bottom overlay to a container through setAnchorView, binds a player through
 * setMediaPlayer, and refreshes the buttons and time labels from that player. Each show() makes
 * the view visible, restarts the one-second progress loop and resets the hide timer; the loop
 * stops by itself once the view is hidden or the thumb is dragged. Seek bar positions are
 * thousandths of the duration, converted to milliseconds when the user moves the bar. Until a
 * player is set, clicks and refreshes return early, so setMediaPlayer should come before show().
 */
package com.lanravo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Locale;

/**
 * Playback controls laid over the bottom of a video (its anchor): play/pause, a seek bar with the
 * elapsed and total time, and a full screen toggle. show() displays them for a few seconds; the
 * player is driven through MediaPlayerControl.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * What the controls need from the player.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    private static final int SHOW_TIMEOUT_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 1000;
    /**
     * The seek bar counts thousandths of the duration whatever the video's length, so one step of
     * a 100-second video is 100 ms.
     */
    private static final int SEEK_BAR_MAX = 1000;

    private MediaPlayerControl mPlayer;
    private final ImageButton mPauseButton;
    private final Button mFullScreenButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    /**
     * True while the user holds the thumb; it stops the progress loop so the player's position
     * does not overwrite the drag.
     */
    private boolean mDragging;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Moves the seek bar and the time along while the controls are up.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            // The loop reposts only while visible and not dragging; once it stops, only show()
            // starts it again, as happens when a drag ends.
            if (getVisibility() == VISIBLE && !mDragging) {
                setProgress();
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.skz_video_controller, this, true);
        mPauseButton = ViewUtils.byId(this, R.id.skz_video_pause);
        mFullScreenButton = ViewUtils.byId(this, R.id.skz_video_full_screen);
        mProgress = ViewUtils.byId(this, R.id.skz_video_progress);
        mCurrentTime = ViewUtils.byId(this, R.id.skz_video_time_current);
        mEndTime = ViewUtils.byId(this, R.id.skz_video_time_end);
        mProgress.setMax(SEEK_BAR_MAX);

        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                // Refreshing the icon right after start or pause keeps it matching the new state,
                // and show() keeps the controls up.
                updatePausePlay();
                show();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.toggleFullScreen();
                    updateFullScreen();
                }
            }
        });
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // The long cast keeps duration times progress from overflowing int for videos
                    // over about 35 minutes; for example, 90000 ms at 250 gives 22500 ms.
                    int position = (int) ((long) mPlayer.getDuration() * progress / SEEK_BAR_MAX);
                    mPlayer.seekTo(position);
                    mCurrentTime.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stays up while dragged.
                mDragging = true;
                // Cancelling the hide timer keeps the controls up for the whole drag.
                removeCallbacks(mHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show();
            }
        });
        // Hidden until the first show().
        setVisibility(GONE);
    }

    /**
     * Places the controls over the bottom of the given view, leaving any earlier one.
     */
    public void setAnchorView(ViewGroup view) {
        // A view can have only one parent, so it is detached before being added to the new anchor.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        view.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
        updateFullScreen();
    }

    /**
     * Shows the controls, hidden again after three seconds without use.
     */
    public void show() {
        setVisibility(VISIBLE);
        updatePausePlay();
        updateFullScreen();
        // Removing before posting keeps repeated show() calls from running several progress loops
        // or hide timers at once; each call restarts the three-second countdown.
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        removeCallbacks(mHide);
        postDelayed(mHide, SHOW_TIMEOUT_MS);
    }

    private void hide() {
        setVisibility(GONE);
        removeCallbacks(mShowProgress);
    }

    private void setProgress() {
        if (mPlayer == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // An unknown or zero duration would divide by zero, so the bar keeps its last place; for
        // example, 30000 of 120000 ms gives 250.
        if (duration > 0) {
            mProgress.setProgress((int) ((long) position * SEEK_BAR_MAX / duration));
        }
        // A buffer of 40 percent marks 400 of the 1000 steps.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_BAR_MAX / 100);
        mCurrentTime.setText(formatTime(position));
        mEndTime.setText(formatTime(duration));
    }

    private void updatePausePlay() {
        if (mPlayer == null) {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        mPauseButton.setEnabled(mPlayer.canPause());
        // Seeking stays enabled if either direction is allowed.
        mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
    }

    private void updateFullScreen() {
        if (mPlayer == null) {
            return;
        }
        mFullScreenButton.setText(mPlayer.isFullScreen() ? R.string.skz_video_exit_full_screen
                : R.string.skz_video_full_screen);
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour.
     */
    private static String formatTime(int millis) {
        // For example, 3725000 ms is 3725 s, shown as 1:02:05, while 65000 ms is shown as 1:05.
        int totalSeconds = millis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits Western whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
