/*
 * Plays two replay videos side by side: the signed-in user's and the opponent's. Each video has
 * its own SurfaceView, MyMediaPlayer and VideoControllerView. videoSetup chooses each side's URL
 * by matching player names against the stored user's username, sets the data sources and registers
 * this fragment as the surface callback. surfaceCreated then attaches a display and calls
 * prepareAsync, and onPrepared wires the controller, sizes the surface and starts playback. Both
 * players are released and set to null when a surface is destroyed or full screen is entered, and
 * surfaceCreated rebuilds them once both are null. The fragment also shows the tournament's total
 * cash prize and has share and close buttons.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanravo.R;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.MyMediaPlayer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.VideoControllerView;
import com.lanravo.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * The fragment is itself the OnPreparedListener and SurfaceHolder.Callback for both sides, so each
 * callback works out which side it was called for by comparing the toString of its argument with
 * the stored player or holder.
 */
public class WatchReplayFragment extends Fragment implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
    /**
     * onAttach casts the host activity to this interface. If the cast fails, the field stays null
     * and the close button's last branch has no listener to call.
     */
    public interface onChangeFragmentsListener {
        void showPLOW();
    }

    /**
     * Fallback replay address. videoSetup and the share button substitute it whenever a player's
     * replay URL is null.
     */
    private static final String NULL_REPLAY_STRING = "https://s3.amazonaws.com/example-replays/no_replay_found.mp4";
    public static final int START_WATCH_REPLAY_CODE = 2456;
    private LayoutInflater aInflater;

    private Button closeButton;
    private Button shareButton;
    private FrameLayout myVideoFrameLayout;
    private FrameLayout opponentVideoFrameLayout;
    private VideoControllerView myVideoController;
    private VideoControllerView opponentVideoController;
    private SurfaceHolder myVideoHolder;
    private SurfaceHolder opponentVideoHolder;
    private LinearLayout myVideoLinearLayout;
    private LinearLayout opponentVideoLinearLayout;
    private SurfaceView myVideoSurfaceView;
    private SurfaceView opponentVideoSurfaceView;
    /**
     * The two players are released and set to null together, and every check tests both for null
     * at once. surfaceCreated relies on this to know when to rebuild them.
     */
    private MyMediaPlayer myPlayer;
    private MyMediaPlayer opponentPlayer;
    private TextView winnerGetValue;
    private Match mMatch;
    private User mUser;
    private TextView myNameTextView;
    private TextView opponentNameTextView;
    private ImageView myAvatarImage;
    private ImageView opponentAvatarImage;
    onChangeFragmentsListener changeFragmentsListener;
    /**
     * Only the two-argument newInstance sets this, as a plain field rather than a bundle argument.
     * Otherwise onCreate fills it from the match.
     */
    private List<Player> playersArray;
    /**
     * The signed-in user's Player. The share listener reads its replay URL, and
     * setupVideoParameters reassigns it on every resume.
     */
    private Player mMyPlayer;
    private LanravoUserPreferences mPrefs;

    /**
     * Puts only the match into the arguments. onCreate takes the player list from that match.
     */
    public static WatchReplayFragment newInstance(Match match) {
        WatchReplayFragment fragment = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The player list is assigned directly to the new instance. onCreate keeps it instead of
     * reading the players from the match.
     */
    public static WatchReplayFragment newInstance(ArrayList<Player> player, Match match) {
        WatchReplayFragment fragment = new WatchReplayFragment();
        fragment.playersArray = player;
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        fragment.setArguments(args);
        return fragment;
    }

    public WatchReplayFragment() {
    }

    /**
     * Sets the stream type, the URL data source and this fragment as the prepared listener, in
     * that order. Any of the four caught exceptions is logged and the method returns normally, so
     * later calls proceed.
     */
    private void setDataToPlayer(MyMediaPlayer player, String dataSource) {
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), android.net.Uri.parse(dataSource));
            player.setOnPreparedListener(this);
        } catch (IllegalArgumentException e) {
            Timber.e(e.getStackTrace().toString());
        } catch (SecurityException e) {
            Timber.e(e.getStackTrace().toString());
        } catch (IllegalStateException e) {
            Timber.e(e.getStackTrace().toString());
        } catch (IOException e) {
            Timber.e(e.getStackTrace().toString());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stores the host as the listener that the close button uses to request the PLOW
            // screen.
            changeFragmentsListener = (onChangeFragmentsListener) activity;
        } catch (ClassCastException e) {
            Timber.d("Must implement onChangeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The match comes from the arguments and the user from the stored preferences. When a
        // match exists, the user's Player is found through the match. Otherwise the first entry of
        // playersArray is taken as the user's player.
        mMatch = getArguments().getParcelable("match");
        mPrefs = LanravoUserPreferences.instance(getActivity());
        mUser = mPrefs.getUser();
        if (mMatch != null) {
            mMyPlayer = mMatch.getPlayerByUser(mUser);
            if (playersArray == null) {
                playersArray = mMatch.getPlayers();
            }
        } else {
            mMyPlayer = playersArray.get(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_watch_replay, null);
        aInflater = inflater;
        LanravoPreferences.instance(getActivity());
        myVideoSurfaceView = (SurfaceView) ViewUtils.byId(v, R.id.my_video_surface_view);
        myVideoFrameLayout = (FrameLayout) ViewUtils.byId(v, R.id.my_video_frame_layout);
        myVideoLinearLayout = (LinearLayout) ViewUtils.byId(v, R.id.my_video_linear_layout);
        opponentVideoSurfaceView = (SurfaceView) ViewUtils.byId(v, R.id.opponent_video_surface_view);
        opponentVideoFrameLayout = (FrameLayout) ViewUtils.byId(v, R.id.opponent_video_frame_layout);
        opponentVideoLinearLayout = (LinearLayout) ViewUtils.byId(v, R.id.opponent_video_linear_layout);
        // videoSetup reads the surface and frame layout fields, so it has to run after the lookups
        // above.
        videoSetup();
        myNameTextView = (TextView) ViewUtils.byId(v, R.id.myNameTextView);
        opponentNameTextView = (TextView) ViewUtils.byId(v, R.id.opponentNameTextView);
        myAvatarImage = (ImageView) ViewUtils.byId(v, R.id.myAvatarImage);
        opponentAvatarImage = (ImageView) ViewUtils.byId(v, R.id.opponentAvatarImage);
        closeButton = (Button) ViewUtils.byId(v, R.id.closeButton);
        shareButton = (Button) ViewUtils.byId(v, R.id.shareButton);
        winnerGetValue = (TextView) ViewUtils.byId(v, R.id.winnerGetValue);
        // The tournament is only fetched when there is a match, since onCreate allows for a null match.
        if (mMatch != null) {
            String tournamentId = mMatch.getTournamentId();
            // Asynchronous request. On success the total cash prize is shown in dollars with two
            // decimals, so 12.5 becomes "$12.50". A failure is only logged, leaving the prize text
            // as laid out.
            ApiClient.getInstance(getActivity()).api().getTournament(tournamentId, new LanravoCallback<Tournament>(getActivity()) {
                @Override
                public void success(Tournament getTournamentResponse) {
                    winnerGetValue.setText(String.format("$%.2f", getTournamentResponse.getTotalCashPrize()));
                }

                @Override
                public void failure(LanravoError lanravoError) {
                    Timber.e("Get Tournament error", lanravoError);
                }
            });
        }
        closeButton.setOnClickListener(PLOWListener);
        shareButton.setOnClickListener(shareListener);
        return v;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (getActivity() != null && myPlayer != null && opponentPlayer != null) {
            // Pick the controller and player belonging to the prepared media player
            VideoControllerView controller = new VideoControllerView(getActivity());
            MyMediaPlayer selectedPlayer = new MyMediaPlayer();
            if (mediaPlayer.toString().equalsIgnoreCase(myPlayer.toString())) {
                controller = myVideoController;
                selectedPlayer = myPlayer;
                myPlayer.setIsPrepared(true);

            } else if (mediaPlayer.toString().equalsIgnoreCase(opponentPlayer.toString())) {
                controller = opponentVideoController;
                selectedPlayer = opponentPlayer;
                opponentPlayer.setIsPrepared(true);

            }
            final MyMediaPlayer controlledPlayer = selectedPlayer;
            // The control adapter forwards start, pause, seek, duration, position and playing
            // state to the MediaPlayer passed into onPrepared. It reports 0 percent buffered and
            // allows pausing and seeking both ways. Full-screen state is read from and toggled on
            // the matching MyMediaPlayer.
            controller.setMediaPlayer(new VideoControllerView.MediaPlayerControl() {

                @Override
                public void start() {
                    mediaPlayer.start();
                }

                @Override
                public void pause() {
                    mediaPlayer.pause();
                }

                @Override
                public int getDuration() {
                    return mediaPlayer.getDuration();
                }

                @Override
                public int getCurrentPosition() {
                    return mediaPlayer.getCurrentPosition();
                }

                @Override
                public void seekTo(int i) {
                    mediaPlayer.seekTo(i);
                }

                @Override
                public boolean isPlaying() {
                    return mediaPlayer.isPlaying();
                }

                @Override
                public int getBufferPercentage() {
                    return 0;
                }

                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    return true;
                }

                @Override
                public boolean isFullScreen() {
                    return controlledPlayer.isFullScreen();
                }

                @Override
                public void toggleFullScreen() {
                    // Entering full screen launches a separate activity with this side's URI. Both
                    // inline players are then stopped, released and set to null, so surfaceCreated will
                    // build them again when the view comes back.
                    if (!isFullScreen()) {
                        FullScreenVideoActivity.showRemoteVideo(getActivity(), controlledPlayer.getVideoURI());
                        if (myPlayer.isPlaying()) {
                            myPlayer.stop();
                        }
                        if (opponentPlayer.isPlaying()) {
                            opponentPlayer.stop();
                        }
                        myPlayer.release();
                        opponentPlayer.release();
                        myPlayer = null;
                        opponentPlayer = null;
                    }
                    // controlledPlayer was captured before the fields were set to null, so this
                    // still flips the flag on that object. onResume later resets both flags to
                    // false when the players exist again.
                    controlledPlayer.setFullScreen(!controlledPlayer.isFullScreen());

                }
            });
            // The surface is resized before playback starts, using the prepared player's video
            // size.
            setProportionsForPlayers(mediaPlayer);
            mediaPlayer.start();
        }
    }

    /**
     * Defaults to the user's side and switches to the opponent's side when the prepared player's
     * toString matches opponentPlayer. It anchors the controller to the side's frame, then resizes
     * the surface to 3:4 in portrait or 4:3 in landscape. Any other combination of orientation and
     * video shape leaves the layout params untouched.
     */
    private void setProportionsForPlayers(MediaPlayer mediaPlayer) {
        VideoControllerView controller = myVideoController;
        FrameLayout layout = myVideoFrameLayout;
        SurfaceView videoSurface = myVideoSurfaceView;
        if (mediaPlayer.toString().equalsIgnoreCase(opponentPlayer.toString())) {
            controller = opponentVideoController;
            layout = opponentVideoFrameLayout;
            videoSurface = opponentVideoSurfaceView;
        }
        controller.setAnchorView(layout);
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoSurface.getLayoutParams();

        // Fit the SurfaceView into the frame with a 3:4 or 4:3 ratio, depending on orientation
        Configuration mConfiguration = getResources().getConfiguration(); //Get the current configuration
        int currentOrientation = mConfiguration.orientation;
        if ((currentOrientation == Configuration.ORIENTATION_PORTRAIT) && height > width) {
            // Integer division happens before multiplying. For a frame height of 802, the width is
            // 802/4 = 200, times 3 = 600, and the height is 802.
            lp.width = layout.getHeight() / 4 * 3;
            lp.height = layout.getHeight();
        } else if ((currentOrientation == Configuration.ORIENTATION_LANDSCAPE) && width > height) {
            lp.width = layout.getWidth();
            // For a frame width of 1000, the width stays 1000 and the height is 1000/4 = 250,
            // times 3 = 750.
            lp.height = layout.getWidth() / 4 * 3;
        }
        videoSurface.setLayoutParams(lp);
    }

    @SuppressWarnings("deprecation")
    private void setUpVideoView(View v, VideoView videoView, Uri videoUri) {
        videoView.setVideoURI(videoUri);
        videoView.setMediaController(new MediaController(v.getContext()));
        videoView.requestFocus(0);
        videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.start();
    }

    /**
     * Fills in names and avatars using the same username match as videoSetup. The matching entry
     * also becomes mMyPlayer. Every other player is written to the opponent slot, so with several
     * non-matching players the last one wins. The freshly inflated view serves only as a Context
     * for Picasso.
     */
    private void setupVideoParameters() {
        View v = aInflater.inflate(R.layout.fragment_watch_replay, null);
        for (Player player : playersArray) {
            if (player.getName().equals(mUser.getUsername())) {
                myNameTextView.setText(player.getName());
                mMyPlayer = player;
                String avatarUrl = player.getAvatarUrl();
                com.squareup.picasso.Picasso.with(v.getContext()).load(avatarUrl).into((ImageView) ViewUtils.byId(myAvatarImage, R.id.myAvatarImage));
            } else {
                opponentNameTextView.setText(player.getName());
                String avatarUrl = player.getAvatarUrl();
                com.squareup.picasso.Picasso.with(v.getContext()).load(avatarUrl)
                        .into((ImageView) ViewUtils.byId(opponentAvatarImage, R.id.opponentAvatarImage));
            }
        }
    }

    /**
     * From HomeActivity, or when the intent's plow_type extra is SHOW_REPLAY or
     * SHOW_CUSTOM_REPLAY, the button goes back. A missing extra defaults to CANCEL_MATCH and falls
     * through to asking the host to show PLOW.
     */
    private View.OnClickListener PLOWListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = getActivity();
            if (activity != null) {
                if (activity instanceof HomeActivity) {
                    activity.onBackPressed();
                } else if (activity.getIntent().getIntExtra("plow_type", PLOWActivity.CANCEL_MATCH) == PLOWActivity.SHOW_REPLAY
                        || activity.getIntent().getIntExtra("plow_type", PLOWActivity.CANCEL_MATCH) == PLOWActivity.SHOW_CUSTOM_REPLAY) {
                    getActivity().onBackPressed();
                } else {
                    changeFragmentsListener.showPLOW();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Clears the full-screen flags when coming back from FullScreenVideoActivity, if the
        // players already exist. The names and avatars are then refreshed on every resume.
        if (myPlayer != null && opponentPlayer != null) {
            myPlayer.setFullScreen(false);
            opponentPlayer.setFullScreen(false);
        }
        setupVideoParameters();
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    /**
     * Called once per surface. When both players were released earlier, videoSetup builds new ones
     * and re-registers the callbacks. The holder is then matched to its side, given as that
     * player's display, and preparation starts asynchronously, ending in onPrepared.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (myPlayer == null && opponentPlayer == null) {
            videoSetup();
        }
        if (holder.toString().equalsIgnoreCase(myVideoHolder.toString())) {
            myPlayer.setDisplay(holder);
            myPlayer.prepareAsync();
        } else if (holder.toString().equalsIgnoreCase(opponentVideoHolder.toString())) {
            opponentPlayer.setDisplay(holder);
            opponentPlayer.prepareAsync();
        }
    }

    /**
     * Fires for each surface. The first call releases both players, and the second finds them null
     * and does nothing.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Released with both surfaces; surfaceCreated rebuilds them when the view comes back.
        if (myPlayer != null && opponentPlayer != null) {
            myPlayer.release();
            opponentPlayer.release();
            myPlayer = null;
            opponentPlayer = null;
        }
    }

    /**
     * Builds both players from playersArray. The entry whose name equals the user's username feeds
     * the user's side and all other entries feed the opponent side, with a null replay URL
     * replaced by the fallback. New controllers are created, this fragment is registered on both
     * holders, and a tap on either frame shows that side's controller.
     */
    public void videoSetup() {
        myPlayer = new MyMediaPlayer();
        opponentPlayer = new MyMediaPlayer();
        String myReplayURL = "";
        String opponentReplayURL = "";
        for (Player player : playersArray) {
            if (player.getName().equals(mUser.getUsername())) {
                if (player.getReplayUrl() == null) {
                    myReplayURL = NULL_REPLAY_STRING;
                } else {
                    myReplayURL = player.getReplayUrl();
                }
                myPlayer.setVideoURI(myReplayURL);
            } else {
                if (player.getReplayUrl() == null) {
                    opponentReplayURL = NULL_REPLAY_STRING;
                } else {
                    opponentReplayURL = player.getReplayUrl();
                }
                opponentPlayer.setVideoURI(opponentReplayURL);
            }
        }
        myVideoController = new VideoControllerView(myVideoSurfaceView.getContext());
        opponentVideoController = new VideoControllerView(opponentVideoSurfaceView.getContext());
        myVideoHolder = myVideoSurfaceView.getHolder();
        myVideoHolder.addCallback(this);
        opponentVideoHolder = opponentVideoSurfaceView.getHolder();
        opponentVideoHolder.addCallback(this);
        setDataToPlayer(myPlayer, myReplayURL);
        setDataToPlayer(opponentPlayer, opponentReplayURL);
        myVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myVideoController.show();
            }
        });
        opponentVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                opponentVideoController.show();
            }
        });

    }

    /**
     * Shares the user's replay URL as plain text through a chooser, using the fallback address
     * when the URL is null. If no activity can handle the intent, the error is only logged.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String replayUrl = mMyPlayer.getReplayUrl();
                if (replayUrl == null) {
                    replayUrl = WatchReplayFragment.NULL_REPLAY_STRING;
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, replayUrl);
                try {
                    WatchReplayFragment.this
                            .startActivity(Intent.createChooser(shareIntent, getString(R.string.skz_share_title)));
                } catch (android.content.ActivityNotFoundException e) {
                    Timber.d("Sharing error");
                }
            }
        }
    };
}
