/*
 * Shows the result screen for one match, which arrives as the parcelable "match" argument.
 * onCreate reads the match, the stored user and a cached friend invitation, fetching the
 * invitation when none is cached. onCreateView builds the UI at once when LanravoContext's most
 * recent tournament has the match's tournament id; otherwise it builds the UI after fetching that
 * tournament. setupUI adds either a live-event panel with a countdown or a match-result panel with
 * winnings, then lists the players and the replay and share buttons. While a player is still
 * playing, a background HandlerThread polls the match every two seconds and replaces this fragment
 * once the match completes. onPause stops the countdown and the poller, and onResume restarts a
 * countdown that existed before.
 */
package com.lanravo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.advertisement.interstitial.AdProviderMoPub;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.util.DateUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.UserUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Most view fields are null until onCreateView or one of the panel builders looks them up. Which
 * fields get set depends on whether the live-event or the match-result panel was built, though
 * mPlace is set by both.
 */
public class PLOWFragment extends Fragment {
    private Handler handler = new Handler();
    /**
     * Set in onAttach from the host activity; the replay button forwards to its showReplays.
     */
    onChangeFragmentsListener changeFragmentsListener;

    /**
     * The host activity must implement this, or onAttach throws ClassCastException.
     */
    public interface onChangeFragmentsListener {
        public void showReplays();
    }

    /**
     * Extra key and value that the Next button puts on the scoreboard intent for live events.
     */
    public static final String PLOW_TAG = "plow_tag";
    public static final String PLOW_VALUE = "plow_leagues";

    private View mRootView;
    private FontTextView mDescription;
    private FontTextView mEventName;
    private FontTextView mEventRemainingTime;
    private FontTextView mTitle;
    private TextView liveEventEntries;
    private FontTextView mWinnings;
    private ImageView winningsIcon;
    private ImageView mPlace;
    /**
     * Read from the "match" argument in onCreate; every setup method dereferences it.
     */
    private Match mMatch;
    /**
     * The current user's player from Match.getPlayerByUser in onCreate; used for the medal image,
     * the replay URL check and the ticket prize.
     */
    private Player mMyPlayer;
    /**
     * Found by getPlayerByUser when setupUI runs, by comparing user ids. If no player has the
     * user's id it keeps its previous value. The match-result panel and the live-event row read
     * it.
     */
    private Player mUserAsPlayer;
    /**
     * Filled by the profile request started in onActivityCreated.
     */
    private UserProfile mUserProfile;
    private FontTextView ticketzPrize;
    private LinearLayout mPlayerList;
    private LinearLayout ticketzGroup;
    private LinearLayout mPrizesGroup;
    private LinearLayout winningsGroup;
    private LinearLayout winnerGroup;
    private ImageView prizesDivider;
    private LanravoUserPreferences mPrefs;
    private LanravoPreferences prefGlobal;
    private User mUser;
    private Button mPlayAgain;
    private Button mNext;
    private Button shareButton;
    private Button replayButton;
    private UserApi userAPI;
    private FriendInvitation friendInvitation;
    /**
     * Handler on the "PLOW" HandlerThread. setupPlayerView creates it lazily for a still-playing
     * player, and onPause quits its looper and sets it to null. A null value stops further reposts
     * of the poll.
     */
    private Handler mBackgroundHandler;
    /**
     * The poll runnable most recently built by setupPlayerView. handleMatch reposts this field,
     * not its own instance, so the latest assignment is the one repeated.
     */
    private Runnable checkDone;
    private String requestTransactionId = UUID.randomUUID().toString();
    /**
     * Either the cached most recent tournament or the one fetched in onCreateView. setupPlayAgain,
     * setupUI and everything they call dereference it, so they run only after it is set.
     */
    private Tournament mCurrentTournament;
    private ViewGroup plowGroup;
    /**
     * onActivityResult compares result codes against both constants; CLOSE_SCOREBOARD is also the
     * request code used for the scoreboard activity.
     */
    public static final int CLOSE_SCOREBOARD = 3812;
    public final static int CLOSE_PLOW = 3813;
    private FontTextView infoMatchDate;
    private FontTextView infoMatchId;
    private FontTextView infoMatchTitle;
    private FontTextView infoEntryFee;
    private FontTextView infoEntryFeeCost;

    /**
     * Created only for live events. onResume treats a non-null value as the sign that a countdown
     * should run again.
     */
    private CountDownTimer mLiveEventCountDownTimer;

    /**
     * Creates a new {@link PLOWFragment} showing the given match.
     *
     * @param zMatch the match to show
     * @return the new fragment
     */
    public static PLOWFragment newInstance(Match zMatch) {
        PLOWFragment fragment = new PLOWFragment();
        Bundle args = new Bundle();
        // The key "match" must match the one onCreate reads back.
        args.putParcelable("match", zMatch);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Play Again Listener
     */
    private View.OnClickListener playAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                // The host must be a LanravoActivity, or this cast throws ClassCastException.
                MatchJoinController.promptForPlayAgain((LanravoActivity) getActivity(), mCurrentTournament, null);
            }
        }
    };

    /**
     * Replay
     */
    private View.OnClickListener replayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                // Relies on changeFragmentsListener, which onAttach set from the host activity.
                changeFragmentsListener.showReplays();
            }
        }
    };

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // A live event with its own share message shares that plain text through a system
                // chooser. Anything else builds a chooser from the friend invitation, with text
                // chosen per app.
                if (mCurrentTournament.getLiveEvent() != null && mCurrentTournament.getLiveEvent().getShare_message() != null) {
                    String textToShare = mCurrentTournament.getLiveEvent().getShare_message();
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                    try {
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.skz_share_title)));
                    } catch (android.content.ActivityNotFoundException ex) {
                        // no apps to share with, only logged
                        Timber.e("Sharing error", ex);
                    }
                } else {
                    // The chooser is built around an email intent. Each other app that answers a
                    // plain-text ACTION_SEND is added as a labeled extra intent, and its content
                    // depends on substrings of its package name.
                    String imessage = friendInvitation.getImessage();
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friendInvitation.getEmailBody()));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, friendInvitation.getEmailSubject());
                    emailIntent.setType("message/rfc822");

                    PackageManager pm = getActivity().getPackageManager();
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    Intent openInChooser = Intent.createChooser(emailIntent, getString(R.string.skz_share_title));

                    // Flags of 0 return every activity that resolves a text/plain ACTION_SEND,
                    // without extra filtering.
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                    List<LabeledIntent> intentList = new ArrayList<>();
                    // Every branch that adds to intentList first creates a new Intent here, so no
                    // two labeled entries share one intent object.
                    Intent intent = new Intent();
                    for (int i = 0; i < resInfo.size(); i++) {
                        // Extract the label, append it, and repackage it in a LabeledIntent
                        ResolveInfo ri = resInfo.get(i);
                        String packageName = ri.activityInfo.packageName;
                        // An email client package is not added as an extra; setPackage pins the
                        // chooser's own email intent to it. When several packages contain this
                        // substring, the last one in the list wins.
                        if (packageName.contains("android.email")) {
                            emailIntent.setPackage(packageName);
                            continue;
                        } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                            intent = new Intent();
                            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            if (packageName.contains("twitter")) {
                                intent.putExtra(Intent.EXTRA_TEXT, friendInvitation.getTwitter());
                            } else if (packageName.contains("facebook")) {
                                // This branch sends the invitation's imessage text instead of the
                                // email body.
                                intent.putExtra(Intent.EXTRA_TEXT, imessage);
                            } else if (packageName.contains("android.gm")) {
                                // The "android.gm" branch sends the HTML email body with a subject
                                // and switches the type to message/rfc822, like the base email
                                // intent.
                                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friendInvitation.getEmailBody()));
                                intent.putExtra(Intent.EXTRA_SUBJECT, friendInvitation.getEmailSubject());
                                intent.setType("message/rfc822");
                            }
                        } else {
                            // Any other package gets an explicit component with the HTML-rendered
                            // email body as plain text.
                            intent = new Intent();
                            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friendInvitation.getEmailBody()));
                            intent.setType("text/plain");
                        }
                        // The email package is skipped above, as the chooser already targets it.
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                    }
                    // The labeled intents appear in the chooser next to the targets of the email
                    // intent itself.
                    LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                    try {
                        startActivity(openInChooser);
                    } catch (android.content.ActivityNotFoundException ex) {
                        // no apps to share with, only logged
                        Timber.e("Sharing error", ex);
                    }
                }

            }
        }
    };

    /**
     * Next Listener
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Live events open the event scoreboard for a result, which onActivityResult handles
            // through CLOSE_SCOREBOARD. Other tournaments finish the host and open HomeActivity
            // with the welcome screen hidden.
            if (mCurrentTournament.isLiveEvent()) {
                Intent intent = new Intent(getActivity().getApplicationContext(), EventScoreboardActivity.class);
                intent.putExtra("plow_match", mMatch);
                intent.putExtra(PLOW_TAG, PLOW_VALUE);
                startActivityForResult(intent, CLOSE_SCOREBOARD);
            } else if (getActivity() != null) {
                // close this activity and take user to home
                getActivity().finish();
                // finish() only schedules the teardown, so the activity is still usable here to
                // start HomeActivity.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("hide_welcome_screen", true);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Callback for the profile request in onActivityCreated. Success stores the profile in
     * mUserProfile and failure only logs.
     */
    private Callback<UserProfile> getUserProfileCallback() {
        return new LanravoCallback(getActivity()) {
            @Override
            public void failure(LanravoError error) {
                Timber.e("Get User Profile error", error);
            }

            @Override
            public void success(Object o) {
                handleUserProfile((UserProfile) o);
            }

            public void handleUserProfile(UserProfile userProfile) {
                mUserProfile = userProfile;
            }
        };
    }

    /**
     * Builds a runnable that fetches the latest state of matchId for the current user. If the
     * match has completed, it swaps in a new instance of this fragment on the UI thread. Otherwise
     * it reposts checkDone after 2000 ms, so polling repeats every two seconds until the match
     * completes or onPause nulls the handler.
     */
    private Runnable getCheckDone(final UserApi userApi, final String matchId) {
        return new Runnable() {
            @Override
            public void run() {

                userApi.getMatch(mUser.getId(), matchId, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        handleMatch((Match) o, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Timber.e(error, "Could not get match");
                    }

                    public void handleMatch(final Match match, Response response) {
                        if (match.isCompleted()) {
                            // The Retrofit callback may run off the UI thread, so fragment
                            // transactions are posted to the UI thread. Nothing is shown if the
                            // fragment has detached by then.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Pops the top back-stack entry before adding the replacement
                                    // under a new entry, so repeated refreshes do not stack up
                                    // result screens whenever there was an entry to pop.
                                    getFragmentManager().popBackStack();
                                    setFragment(PLOWFragment.newInstance(match));
                                }
                            });
                        } else {
                            // Copied to a local so that the null check and the post use the same
                            // reference, even if onPause clears the field meanwhile.
                            Handler backgroundHandler = mBackgroundHandler;
                            if (backgroundHandler != null) {
                                backgroundHandler.postDelayed(checkDone, 2000);
                            }
                        }

                    }
                });
            }
        };
    }

    /**
     * Replaces whatever is in contents_container and records the change under the back-stack name
     * "plow". commit() schedules the transaction rather than running it at once.
     */
    private void setFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment)
                .addToBackStack("plow").commit();
    }

    /**
     * isZ picks which play-again counter and maximum are read. The button stays only while the
     * count is at most the maximum: with a maximum of 3, a count of 3 keeps it and a count of 4
     * hides it.
     */
    private void setupPlayAgain() {
        int maxPlayAgainNumber = prefGlobal.getMaxPlayAgainNumber(mCurrentTournament.isZ());
        if (prefGlobal.getPlayAgainNumber(mCurrentTournament.isZ()) <= maxPlayAgainNumber) {
            mNext.setOnClickListener(mNextListener);
            mPlayAgain.setText(R.string.skz_play_again);
            // A rematch that can no longer be challenged never offers Play Again.
            if (!mMatch.canChallengeRematch() && mMatch.isRematch()) {
                mPlayAgain.setVisibility(View.GONE);
            } else if (mCurrentTournament.getEntries_required() != 0 && mCurrentTournament.isLiveEvent() && (mCurrentTournament.getLiveEvent().getEntries() - mCurrentTournament.getEntries_required()) < mCurrentTournament.getEntries_required()) {
                mPlayAgain.setVisibility(View.GONE);
            }
        } else {
            mPlayAgain.setVisibility(View.GONE);
        }
    }

    /**
     * getPlayerByUser runs first because both panel builders read mUserAsPlayer. setupPlayers
     * reassigns shareButton and replayButton from the share-replay row it adds, so the visibility
     * changes below apply to those buttons.
     */
    private void setupUI() {
        getPlayerByUser();

        if (mCurrentTournament.isLiveEvent()) {
            setupLiveEventUI();
        } else {
            setupMatchResultUI();
        }

        // mPlace is looked up by whichever panel builder ran above, so this line must come after
        // it.
        mPlace.setImageResource(getImageForMatch());
        setupPlayers();

        // The opponent is the first player in list order whose id differs from the user's, as
        // returned by getOpponent.
        Player opponent = getOpponent();

        if (opponent != null) {
            Timber.d("MY REPLAY URL = " + mMyPlayer.getReplayUrl() + "\n" +
                    "OPPONENT REPLAY URL = " + opponent.getReplayUrl());

            // Replay needs both players' replay URLs, while sharing is offered whenever an
            // opponent exists.
            if (mMyPlayer.getReplayUrl() == null || opponent.getReplayUrl() == null) {
                replayButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(shareListener);
            } else {
                replayButton.setVisibility(View.VISIBLE);
                replayButton.setOnClickListener(replayListener);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(shareListener);
            }

        } else {
            replayButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

        // liveEventEntries is non-null only when setupLiveEventView found ticket offers. This
        // replaces the total shown there with entries minus entries_required, so 7 entries with 2
        // required shows 5.
        if (mCurrentTournament != null
                && mCurrentTournament.getLiveEvent() != null
                && liveEventEntries != null ) {

            liveEventEntries.setText(String.valueOf(mCurrentTournament.getLiveEvent().getEntries() - mCurrentTournament.getEntries_required()));

        }
        setupTournamentFee();
    }

    /**
     * Used only when onCreate found no cached invitation and showed the progress dialog, which
     * both outcomes dismiss. Success stores the invitation in global preferences. Failure falls
     * back to whatever global preferences hold and hides the share button when that is null.
     */
    private LanravoCallback<FriendInvitation> getFriendInviteCallback() {
        return new LanravoCallback<FriendInvitation>(getActivity()) {
            @Override
            public void failure(LanravoError error) {
                ProgressModalDialog.dismiss(getFragmentManager());
                Timber.e("Get Friend Invite Error", error);
                if (mPrefs != null) {
                    friendInvitation = prefGlobal.getFriendInvitation();
                }
                if (friendInvitation == null) {
                    shareButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(FriendInvitation friendInvite) {
                handleFriendInvitation(friendInvite);
            }

            public void handleFriendInvitation(FriendInvitation friendInvite) {
                ProgressModalDialog.dismiss(getFragmentManager());
                friendInvitation = friendInvite;
                if (mPrefs != null) {
                    prefGlobal.saveFriendInvitation(friendInvitation);
                }
            }
        };
    }

    /**
     * Scans every player and keeps the last one whose user id equals the current user's id.
     */
    private void getPlayerByUser() {
        for (Player player : mMatch.getPlayers()) {
            if (player.getUserId().equals(mUser.getId())) {
                mUserAsPlayer = player;
            }
        }
    }

    /**
     * Also called by the tournament fetch callback in onCreateView before the UI is built.
     */
    public void setCurrentTournament(Tournament tournament) {
        mCurrentTournament = tournament;
    }

    /**
     * Returns the first player in list order whose user id differs from the current user's.
     * Returns null when mUser is null or when no such player exists.
     */
    public Player getOpponent() {
        Player opponent = null;

        if (mUser != null) {
            for (Player player : mMatch.getPlayers()) {
                String userId = player.getUserId();
                if (!userId.equals(mUser.getId())) {
                    opponent = player;
                    break;
                }
            }
        }

        return opponent;
    }

    /**
     * A null or "PENDING" category gives the pending medal, and "CANCELED" gives the cancelled
     * one. Any other category gives the tied medal when isTied holds, otherwise the medal for
     * mMyPlayer's position 1 to 4. Any other position, such as 0 or 5, also falls back to the
     * pending medal.
     */
    public int getImageForMatch() {
        int resourceId;
        if (mMatch.getCategory() == null) {
            resourceId = R.drawable.ic_medal_pending_lrg;
        } else {
            switch (mMatch.getCategory()) {
                case "PENDING":
                    resourceId = R.drawable.ic_medal_pending_lrg;
                    break;
                case "CANCELED":
                    resourceId = R.drawable.ic_medal_cancelled_lrg;
                    break;
                default:
                    if (isTied()) {
                        resourceId = R.drawable.ic_medal_tied_lrg;
                    } else {
                        switch (mMyPlayer.getPosition()) {
                            case 1:
                                resourceId = R.drawable.ic_medal_1st_place_lrg;
                                break;
                            case 2:
                                resourceId = R.drawable.ic_medal_2nd_place_lrg;
                                break;
                            case 3:
                                resourceId = R.drawable.ic_medal_3rd_place_lrg;
                                break;
                            case 4:
                                resourceId = R.drawable.ic_medal_4th_place_lrg;
                                break;
                            default:
                                resourceId = R.drawable.ic_medal_pending_lrg;
                        }
                    }

            }
        }
        return resourceId;
    }

    /**
     * True only for category "COMPLETED" with at least one player, all at the first player's
     * position. Positions 1,1 tie and 1,2 do not; a single completed player counts as tied because
     * it matches itself.
     */
    public boolean isTied() {
        boolean rval = false;

        if ("COMPLETED".equals(mMatch.getCategory())) {
            rval = true;
            List<Player> players = mMatch.getPlayers();
            if (players.size() == 0) {
                rval = false;
            } else {
                int position = players.get(0).getPosition();

                for (Player player : players) {
                    if (player.getPosition() != position) {
                        rval = false;
                        break;
                    }
                }
            }
        }

        return rval;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so layout_ attributes on the layout's root are not applied
        // from a container.
        mRootView = inflater.inflate(R.layout.fragment_plow, null);
        mTitle = ViewUtils.byId(mRootView, R.id.header);
        mPlayerList = ViewUtils.byId(mRootView, R.id.player_group);
        infoMatchDate = ViewUtils.byId(mRootView, R.id.info_date);
        infoMatchId = ViewUtils.byId(mRootView, R.id.info_id);
        infoMatchTitle = ViewUtils.byId(mRootView, R.id.info_title);
        mPlayAgain = ViewUtils.byId(mRootView, R.id.plow_btn_play_again);
        mNext = ViewUtils.byId(mRootView, R.id.plow_btn_next);
        shareButton = ViewUtils.byId(mRootView, R.id.shareReplayButton);
        infoEntryFee = ViewUtils.byId(mRootView, R.id.info_entry_fee);
        infoEntryFeeCost = ViewUtils.byId(mRootView, R.id.info_entry_fee_cost);
        // The listeners are attached before the tournament is known; setupPlayAgain may hide the
        // button later.
        mPlayAgain.setOnClickListener(playAgainListener);
        mNext.setOnClickListener(mNextListener);
        plowGroup = ViewUtils.byId(mRootView, R.id.plow_group);
        // The cached tournament is used only when its id equals the match's tournament id.
        // Otherwise the panels are built when the fetch below succeeds, and a failed fetch leaves
        // them unbuilt.
        mCurrentTournament = LanravoContext.getMostRecentTournament();
        if (mCurrentTournament != null
                && mCurrentTournament.getId().equals(mMatch.getTournamentId())) {
            setupPlayAgain();
            setupUI();
        } else {
            ApiClient.getInstance(getActivity()).api()
                    .getTournament(mMatch.getTournamentId(), new LanravoCallback(
                            getActivity()) {
                        @Override
                        public void failure(LanravoError error) {
                            Timber.e("Get Tournament error", error);
                        }

                        @Override
                        public void success(Object o) {
                            handleTournament((Tournament) o);
                        }

                        // The tournament is stored even when the fragment has detached, but views
                        // are built only while it is still added.
                        public void handleTournament(Tournament tournament) {
                            setCurrentTournament(tournament);
                            if (!isAdded()) {
                                return;
                            }
                            setupPlayAgain();
                            setupUI();
                        }
                    });
        }

        // The match info does not depend on the tournament, so it is filled in at once on both
        // paths.
        setupInfoAboutMatch();

        return mRootView;
    }

    /**
     * A match with no finish time shows the current UTC time instead. Each info line is an HTML
     * format string filled with one value.
     */
    private void setupInfoAboutMatch() {

        Date finished_at = (mMatch.getFinishedAt() != null) ? mMatch.getFinishedAt() : DateUtils.getUtcDatetimeAsDate();
        String dateStringFormat = DateUtils.toCurrentSystemDateFormat(getActivity(), finished_at);
        infoMatchDate.setText(Html.fromHtml(String.format(getString(R.string.skz_plow_info_date_format), dateStringFormat)));
        infoMatchId.setText(Html.fromHtml(String.format(getString(R.string.skz_plow_info_id_format), mMatch.getId())));
        infoMatchTitle.setText(Html.fromHtml(String.format(getString(R.string.skz_plow_info_id_title_format), mMatch.getName())));


    }

    /**
     * Removes any pending checkDone posts before quitting the looper. Nulling the handler makes a
     * poll response that arrives later skip its repost. The silent user refresh runs only while
     * the fragment is attached.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (null != mLiveEventCountDownTimer) {
            mLiveEventCountDownTimer.cancel();
        }
        if (null != mBackgroundHandler) {
            mBackgroundHandler.removeCallbacks(checkDone);
            mBackgroundHandler.getLooper().quit();
            mBackgroundHandler = null;
        }
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            UserUtils.silentUpdateUser(activity);
        }
    }

    /**
     * A fresh timer is built from the event's end date and the current time, so the time spent
     * paused is counted.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mLiveEventCountDownTimer != null) {
            startNewCountDownTimer();
        }
    }

    /**
     * The live-event layout is added to plowGroup before its views are looked up from mRootView,
     * which finds them because they are now inside it. mEventRemainingTime must be set before the
     * countdown's ticks write to it.
     */
    private void setupLiveEventUI() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.plow_match_result_live_event, plowGroup, false);
        plowGroup.addView(rootView);

        mEventName = ViewUtils.byId(mRootView, R.id.event_name);
        mEventRemainingTime = ViewUtils.byId(mRootView, R.id.remaining_time);
        mPlace = ViewUtils.byId(mRootView, R.id.place_icon);

        mEventName.setText(mCurrentTournament.getLiveEvent().getName());

        startNewCountDownTimer();
    }

    /**
     * Adds the match-result layout to plowGroup, then looks up its views through mRootView the
     * same way as the live-event panel.
     */
    private void setupMatchResultUI() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.plow_match_result, plowGroup, false);
        plowGroup.addView(rootView);

        winningsGroup = ViewUtils.byId(mRootView, R.id.winnings_group);
        winnerGroup = ViewUtils.byId(mRootView, R.id.winner_group);
        ticketzGroup = ViewUtils.byId(mRootView, R.id.ticketzGroup);
        ticketzPrize = ViewUtils.byId(mRootView, R.id.ticketz_prize);
        prizesDivider = ViewUtils.byId(mRootView, R.id.prizes_divider);
        mPrizesGroup = ViewUtils.byId(mRootView, R.id.prizes_group);
        mPlace = ViewUtils.byId(mRootView, R.id.place_icon);
        mDescription = ViewUtils.byId(mRootView, R.id.winnings_description);
        mWinnings = ViewUtils.byId(mRootView, R.id.winnings);
        winningsIcon = ViewUtils.byId(mRootView, R.id.winnings_icon);

        // Handle states we care about
        switch (mMatch.getCategory()) {
            case "PENDING":
                ticketzGroup.setVisibility(View.GONE);
                prizesDivider.setVisibility(View.GONE);
                setupUIPotentialWinnings();
                break;
            case "CANCELED":
                winnerGroup.setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
                mDescription.setText(R.string.skz_you_cancelled);
                break;
            default:
                // mUserAsPlayer is set by getPlayerByUser, which setupUI calls before this
                // builder.
                if (!mUserAsPlayer.isTie()) {
                    mDescription.setVisibility(View.INVISIBLE);
                    mTitle.setText(R.string.skz_you_placed);
                } else {
                    mTitle.setVisibility(View.GONE);
                    mDescription.setText(R.string.skz_you_tied);
                }
                setupWinnings();
                break;
        }
    }

    /**
     * Shows the tournament's first prize as what the user can win, so the prizes list must be
     * non-empty for get(0). Cash tournaments use the cash string and colors with no icon. Others
     * show the Z prize number with the icon and colors, followed by an interstitial attempt.
     */
    private void setupUIPotentialWinnings() {

        reSizeWinnerGrop();

        if (mCurrentTournament.isCash()) {
            winningsIcon.setVisibility(View.GONE);
            mWinnings.setText(getString(R.string.skz_tournament_cash_prize_double,
                    mCurrentTournament.getPrizes().get(0).getCashPrize()));

            mWinnings.setGradient(R.array.cash_gradient_colors);
            mWinnings.setStrokeColor(R.color.cash_stroke_color);
        } else {
            winningsIcon.setVisibility(View.VISIBLE);
            mWinnings.setText(String.valueOf(mCurrentTournament.getPrizes().get(0).getZPrize()));
            mWinnings.setGradient(R.array.z_gradient_colors);
            mWinnings.setStrokeColor(R.color.z_top);
            displayAd();
        }
    }

    /**
     * Only in landscape does the winner group fill its parent in both directions and center its
     * children; portrait keeps the XML layout params.
     */
    private void reSizeWinnerGrop() {

        if (!ViewUtils.isPortrait(getActivity())) {

            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            winnerGroup.setLayoutParams(newParams);

            winnerGroup.setGravity(Gravity.CENTER);

        }

    }

    /**
     * Returns without adding any rows when the match has no players.
     */
    public void setupPlayers() {
        List<Player> players = mMatch.getPlayers();

        if (players.size() == 0) {
            return;
        }

        // sort by position
        sortPlaysByPosition(players);

        if (mCurrentTournament.isLiveEvent()) {
            int playerViewResourceId = R.layout.plow_player_live_event;
            View playerView = LayoutInflater.from(getActivity()).inflate(playerViewResourceId, mPlayerList, false);
            // Live events show a single row, built from the user's own player.
            setupLiveEventView(mUserAsPlayer, playerView);
            mPlayerList.addView(playerView);
        } else {
            for (Player player : players) {
                int playerViewResourceId = R.layout.plow_player;
                View playerView = LayoutInflater.from(getActivity()).inflate(playerViewResourceId, mPlayerList, false);

                // The current user's row gets the highlight background.
                if (player.getUserId().equals(mUser.getId())) {
                    ViewUtils.byId(playerView, R.id.background).setBackgroundResource(R.drawable.inner_content_highlight);
                }

                setupPlayerView(player, playerView);
                mPlayerList.addView(playerView);
            }

            // At most one "searching" placeholder is added while the match is short of players,
            // for example one placeholder for 2 of 4 players.
            if (players.size() < mCurrentTournament.getMaxPlayers()) {
                int playerViewResourceId = R.layout.plow_player_searching;
                View playerView = LayoutInflater.from(getActivity()).inflate(playerViewResourceId, mPlayerList, false);
                mPlayerList.addView(playerView);
            }
        }
        // The share and replay row is added last and becomes the source of shareButton and
        // replayButton for setupUI.
        View sharedReplayView = LayoutInflater.from(getActivity()).inflate(R.layout.plow_share_replay, mPlayerList, false);
        shareButton = ViewUtils.byId(sharedReplayView, R.id.shareReplayButton);
        replayButton = ViewUtils.byId(sharedReplayView, R.id.watchReplayButton);
        mPlayerList.addView(sharedReplayView);
    }

    public void setupLiveEventView(Player player, View view) {
        // winningsGroup is set only by the match-result builder, hence the null check.
        if (winningsGroup != null) {
            // Hide the winnings group for live events
            winningsGroup.setVisibility(View.GONE);
        }

        Picasso.with(view.getContext()).load(player.getAvailableThumbnailUrl())
                .into(ViewUtils.<ImageView>byId(view, R.id.skz_plow_live_avatar));

        TextView name = ViewUtils.byId(view, R.id.skz_plow_live_name);
        TextView yourScore = ViewUtils.byId(view, R.id.skz_plow_live_your_score);
        TextView bestScore = ViewUtils.byId(view, R.id.skz_plow_live_best_score);

        ImageView flag = ViewUtils.byId(view, R.id.skz_plow_live_flag);
        Picasso.with(view.getContext()).load(player.getFlagUrl())
                .placeholder(R.drawable.ic_flag_unknown)
                .into(flag);

        View skz_plow_live_entries_frame = ViewUtils.byId(view, R.id.skz_plow_live_entries_frame);
        liveEventEntries = ViewUtils.byId(view, R.id.skz_plow_live_entries_count);

        // The entries frame shows only when the live event has at least one ticket offer.
        // Otherwise liveEventEntries is cleared so that setupUI skips writing entry counts.
        if( (mCurrentTournament != null) && ( mCurrentTournament.getLiveEvent() != null)  &&
                ( mCurrentTournament.getLiveEvent().getTicket_offers() != null) &&
                ( mCurrentTournament.getLiveEvent().getTicket_offers().size() > 0) ) {

            skz_plow_live_entries_frame.setVisibility(View.VISIBLE);
            liveEventEntries.setText(String.valueOf(mCurrentTournament.getLiveEvent().getEntries()));

        }
        else {
            skz_plow_live_entries_frame.setVisibility(View.GONE);
            liveEventEntries = null;
        }

        name.setText(player.getName());

        // The score pattern comes from a string resource here, unlike the fixed pattern in
        // setupPlayerView.
        DecimalFormat numberFormat = new DecimalFormat(getString(R.string.skz_score_decimal_format));

        yourScore.setText(numberFormat.format(player.getScore()));
        bestScore.setText(numberFormat.format(player.getBestScore()));

        // An aborted state replaces the score text; getState must be non-null because equals is
        // called on it.
        if (player.getState().equals(getString(R.string.skz_state_aborted))) {
            yourScore.setText(getString(R.string.skz_state_aborted));
        }
    }

    /**
     * The score text is chosen in priority order: aborted, still playing (which also starts
     * polling), pending rematch challenge, or a medal for a completed match with a positive
     * position.
     */
    public void setupPlayerView(Player player, View view) {

        Picasso.with(view.getContext()).load(player.getAvatarUrl())
                .into(ViewUtils.<ImageView>byId(view, R.id.avatar));


        ImageView flag = ViewUtils.byId(view, R.id.skz_plow_player_flag);
        Picasso.with(view.getContext()).load(player.getFlagUrl())
                .placeholder(R.drawable.ic_flag_unknown)
                .into(flag);

        TextView name = ViewUtils.byId(view, R.id.name);
        TextView score = ViewUtils.byId(view, R.id.score);
        ImageView medalImageView = null;
        View tauntBar = ViewUtils.byId(view, R.id.skz_plow_taunt_bar);

        name.setText(player.getName());
        // The "#,##0.##" pattern groups thousands and keeps at most two decimals, so 12345.678
        // shows as 12,345.68.
        DecimalFormat numberFormat = new DecimalFormat("#,##0.##");
        score.setText(numberFormat.format(player.getScore()));

        if (player.isAborted()) {
            score.setText(getString(R.string.skz_state_aborted));
        } else if (player.isStarted()) {
            // began playing, but not yet ended
            score.setText(getString(R.string.skz_match_stream_playing_now));

            // Each still-playing row reassigns checkDone and posts it. The handler thread is
            // created only while mBackgroundHandler is null, which is again the case after each
            // onPause.
            checkDone = getCheckDone(ApiClient.getInstance(view.getContext()).user(), mMatch.getId());
            if (mBackgroundHandler == null) {
                HandlerThread handlerThread = new HandlerThread("PLOW");
                handlerThread.start();
                mBackgroundHandler = new Handler(handlerThread.getLooper());
            }
            mBackgroundHandler.post(checkDone);
        } else if (player.isPending() && mMatch.isRematch()) {
            score.setText(getString(R.string.skz_state_challenged));
        } else if (mMatch.isCompleted() && player.getPosition() > 0) {

            // This runs once per placed player's row, so a completed match is marked as seen once
            // per such row.
            new MatchManager(HomeActivity.getHomeActivity()).markAsSeen(Arrays.asList(mMatch));

            int medalResId = -1;

            // Only first place can show the taunt bar, and only when its shoutout is non-empty.
            switch (player.getPosition()) {
                case 1:
                    medalResId = R.drawable.ic_medal_1st_place_avatar;

                    if (player.getShoutout() != null && player.getShoutout().length() > 0) {
                        TextView tauntTextView = ViewUtils
                                .byId(view, R.id.skz_plow_taunt_text);
                        tauntTextView.setText(player.getShoutout());
                        tauntBar.setVisibility(View.VISIBLE);
                    }

                    break;
                case 2:
                    medalResId = R.drawable.ic_medal_2nd_place_avatar;
                    break;
                case 3:
                    medalResId = R.drawable.ic_medal_3rd_place_avatar;
                    break;
                case 4:
                    medalResId = R.drawable.ic_medal_4th_place_avatar;
                    break;
            }

            medalImageView = ViewUtils.byId(view, R.id.medal);
            Picasso.with(view.getContext()).load(medalResId).into(medalImageView);
        }
    }

    /**
     * Sorts the list in place. Finished players come by ascending position, and unfinished ones
     * are keyed as Integer.MAX_VALUE so they come after them. When two keys are equal, the current
     * user's player gets key 0 and goes first. Finished positions 2 and 1 plus an unfinished
     * player sort as 1, 2, then the unfinished one.
     */
    public void sortPlaysByPosition(List<Player> players) {
        Collections.sort(players, new Comparator<Player>() {
            @Override
            public int compare(Player p1, Player p2) {
                int ourPosition = p1.isFinished() ? p1.getPosition() : Integer.MAX_VALUE;
                int theirPosition = p2.isFinished() ? p2.getPosition() : Integer.MAX_VALUE;

                if (ourPosition == theirPosition) {
                    ourPosition = (p1.getUserId().equals(mUser.getId())) ? 0 : ourPosition;
                    theirPosition = (p2.getUserId().equals(mUser.getId())) ? 0 : theirPosition;
                }

                return ourPosition < theirPosition ? -1 : 1;
            }
        });
    }

    /**
     * Z and cash tournaments show the user's prize and vibrate on a win or tie, and otherwise hide
     * the winner group and divider; both set the ticket prize text. Z tournaments try an
     * interstitial whatever the outcome. Any other tournament shows mMyPlayer's ticket prize as
     * the winnings.
     */
    @SuppressLint("ResourceAsColor")
    public void setupWinnings() {
        boolean isRapidFire = false;

        if (mMyPlayer.getTicketzPrize() > 0) {
            isRapidFire = true;
        }

        if (mCurrentTournament.isZ()) {
            if (mUserAsPlayer.isWinner() || mUserAsPlayer.isTie()) {
                winningsIcon.setVisibility(View.VISIBLE);
                mWinnings.setText(String.valueOf(mUserAsPlayer.getZPrize()));
                mWinnings.setGradient(R.array.z_gradient_colors);
                mWinnings.setStrokeColor(R.color.z_top);
                ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
                vibrate();
            } else {
                winnerGroup.setVisibility(View.GONE);
                prizesDivider.setVisibility(View.GONE);
                ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
            }
            displayAd();
        } else if (mCurrentTournament.isCash()) {
            if (mUserAsPlayer.isWinner() || mUserAsPlayer.isTie()) {
                winningsIcon.setVisibility(View.GONE);
                mWinnings.setText(getString(R.string.skz_tournament_cash_prize_double, mUserAsPlayer.getCashPrize()));
                mWinnings.setGradient(R.array.cash_gradient_colors);
                mWinnings.setStrokeColor(R.color.cash_stroke_color);
                ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
                vibrate();
            } else {
                winnerGroup.setVisibility(View.GONE);
                prizesDivider.setVisibility(View.GONE);
                ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
            }
        } else {
            mWinnings.setText(String.valueOf(mMyPlayer.getTicketzPrize()));
            isRapidFire = false;
        }
    }

    /**
     * Shows the interstitial as soon as it loads and reports ready.
     * AdProviderMoPub.readyToDisplayAds becomes true on load and false once the ad is shown. A
     * click tears down the provider and finishes the host activity.
     */
    class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.readyToDisplayAds = true;
            if (moPubInterstitial.isReady()) {
                AdProviderMoPub.mInterstitial.show();
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            Timber.d("Mopub failed to load %s", moPubErrorCode.toString());
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.readyToDisplayAds = false;
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.onDestroy();
            getActivity().finish();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        }
    }

    /**
     * The first call while the first-launch flag is set only clears it, so one ad is skipped.
     * Later calls request an interstitial keyed by the match id.
     */
    private void displayAd() {
        if (!LanravoUserPreferences.instance(getActivity()).isFirstLaunch()) {
            AdProviderMoPub.displayAd(getActivity(), mMatch.getId(),
                    AdProviderMoPub.INTERSTITIAL, new InterstitialListener());
        } else {
            LanravoUserPreferences.instance(getActivity()).setFirstLaunch(false);
        }
    }

    /**
     * Only the result code is compared. Both close codes finish the host, and CLOSE_SCOREBOARD
     * also opens HomeActivity; any other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == CLOSE_PLOW || resultCode == CLOSE_SCOREBOARD) {
            getActivity().finish();

            if (resultCode == CLOSE_SCOREBOARD) {
                Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                startActivity(intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Counts down to the live event's end date in one-second ticks. Here millisUntilFinished holds
     * the current time, so millisInFuture is the end minus now. An end 90061000 ms away (one day,
     * one hour, one minute and one second) shows about 01:01:01:01. An end already past gives a
     * non-positive duration, which makes the timer finish at once.
     */
    private void startNewCountDownTimer() {
        Timber.d("Start new Count Down Timer");

        long millisUntilFinished = new Date().getTime();

        long millisInFuture = mCurrentTournament.getLiveEvent().getEndDate().getTime() - millisUntilFinished;

        mLiveEventCountDownTimer = new CountDownTimer(millisInFuture, 1000) {

            public void onTick(long millisUntilFinished) {
                // Each field subtracts the larger units already shown, so minutes are total
                // minutes minus whole hours times 60. Days have no cap and are zero-padded to at
                // least two digits.
                String durationLBL = String.format("%02d:%02d:%02d:%02d", TimeUnit.MILLISECONDS.toDays(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished) -
                                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                // show the remaining time as days:hours:minutes:seconds
                mEventRemainingTime.setText(durationLBL);

            }

            public void onFinish() {
                // onFinish writes only while attached, because getString needs the fragment's
                // context.
                if (getActivity() != null) {
                    mEventRemainingTime.setText(getString(R.string.skz_no_time_left));
                }
            }
        };

        mLiveEventCountDownTimer.start();
    }

    /**
     * Cash tournaments format getCashFee into the cash string. Others format getZFee and pass the
     * result through FontManager to swap in the Z symbol.
     */
    private void setupTournamentFee() {
        infoEntryFee.setText(Html.fromHtml(getString(R.string.skz_plow_fee)));
        if (mCurrentTournament.isCash()) {
            infoEntryFeeCost.setText(getString(R.string.skz_plow_fee_cash_fmt, mCurrentTournament.getCashFee()));
        } else {
            infoEntryFeeCost.setText(FontManager.instance(getActivity()).
                    changeZStringToZSymbol( getString(R.string.skz_plow_fee_z_fmt, mCurrentTournament.getZFee()) ) );
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails as soon as the fragment attaches to a host without the listener, instead of
            // later when the replay button is pressed.
            changeFragmentsListener = (onChangeFragmentsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All per-match state is read here, before any view exists; mUser must be non-null because
        // its id is used at once.
        mMatch = getArguments().getParcelable("match");
        mPrefs = LanravoUserPreferences.instance(getActivity());
        prefGlobal = LanravoPreferences.instance(getActivity());
        mUser = mPrefs.getUser();
        mMyPlayer = mMatch.getPlayerByUser(mUser);

        userAPI = ApiClient.getInstance(getActivity()).user();
        // The invitation is fetched only when none is cached, behind a progress dialog that the
        // callback dismisses.
        if (prefGlobal.getFriendInvitation() == null) {
            ProgressModalDialog.show(getFragmentManager());
            userAPI.getFriendInvitation(mUser.getId(), getFriendInviteCallback());
        } else {
            friendInvitation = prefGlobal.getFriendInvitation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the profile request once the activity exists; the result is only stored.
        ApiClient.getInstance(getActivity()).user().getUserProfile(mUser.getId(), getUserProfileCallback());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the interstitial provider's state whenever this fragment is destroyed.
        AdProviderMoPub.onDestroy();
    }

    private void vibrate() {
        // Uses the application context for the vibration helper; called only when the user won or
        // tied.
        new DeviceUtils(getActivity().getApplicationContext()).vibrateThreeTimes();
    }

}
