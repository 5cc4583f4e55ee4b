/*
 * Runs the full-screen pre-match screen: it shows the current user against the opponent (or
 * against everyone for a live event), the tournament name, fee and prize, then runs a countdown
 * that fades the screen and joins the match when it runs out. onResume starts the countdown,
 * unless a cash tournament on Lollipop or later still needs screen-capture permission; then
 * onActivityResult starts it once permission is granted, or dismisses the screen if it is refused.
 * Showing the rules in a child dialog stops the countdown, and back presses, dismissal and
 * back-stack changes all go through hideDetails to restart it. joinMatch picks a join, rematch or
 * accept call, and its callback either stores the match and launches the game or offers a retry
 * dialog.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.FontManager;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.ClockViewGroup;
import com.lanravo.widget.FontButton;

import java.util.Date;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.LanravoError;

public class VersusFragment extends OverlayDialogFragment implements FragmentManager.OnBackStackChangedListener, BackStackMonitor {

    public static final String TAG = VersusFragment.class.getCanonicalName();
    /**
     * Bundle keys shared by the fragment arguments and the saved instance state; each starts with
     * a dot.
     */
    private static final String ARG_TOURNAMENT = ".tournament";
    private static final String ARG_MATCH = ".match";
    private static final String ICICLE_IS_DETAILS_SHOWN = ".detailsShown";
    private static final String ICICLE_TIME_TO_START = ".timeToStart";
    /**
     * All durations in this class are in milliseconds, so SECOND is one second.
     */
    private static final long SECOND = 1000;
    /**
     * Request code for the screen-capture intent, matched in onActivityResult.
     */
    private static final int PERMISSION_CODE = 1;

    Tournament mTournament;
    private Match mMatch;
    private User mUser;

    /**
     * Made once per fragment instance, so a retry from the failure dialog sends the same id again;
     * a recreated fragment gets a new one.
     */
    private String requestTransactionId = UUID.randomUUID().toString();

    ClockViewGroup mClock;
    /**
     * Remaining milliseconds before the match starts; the begin button can cut it to three
     * seconds, and onCreateView restores it from saved state.
     */
    long mTimeToStart = 10 * SECOND;
    /**
     * elapsedRealtime of the last tick; startCountdown resets it so time spent paused is never
     * subtracted.
     */
    long mLastTick;

    private View mDetailsButton;
    private FontButton mBeginMatchButton;
    private AutoResizeTextView mHeaderTitle;
    private AutoResizeTextView mHeaderDescription;

    /**
     * Overlay whose alpha rises from 0 toward 0.9 during the last three seconds.
     */
    View mFadeView;

    /**
     * True while the rules dialog is on the child back stack; saved so onResume knows not to start
     * the countdown after recreation.
     */
    boolean mDetailsShown;
    VersusDetailsFragment mDetails;

    private UserApi mUserApi;

    private LanravoUserPreferences preference;

    /**
     * Makes startMatch run at most once; retries from the failure dialog call joinMatch directly
     * instead.
     */
    private boolean mStartingMatch;
    /**
     * Set only after screen-capture permission is granted, so onResume does not ask again.
     */
    private boolean mPermissionsAcquired = false;

    /**
     * Wall-clock time of the last accepted rules click; taps less than a second later are ignored,
     * so the dialog cannot be added twice.
     */
    long lastClickTime = 0;
    private View.OnClickListener mMatchDetailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentTime = new Date().getTime();
            if (currentTime - lastClickTime >= SECOND) {
                lastClickTime = currentTime;
                if (!mDetailsShown) {
                    // Created on first use and then reused for later openings.
                    if (mDetails == null) {
                        mDetails = VersusDetailsFragment.newInstance(mTournament);
                    }
                    // The countdown is stopped first so time does not run out while the user reads
                    // the rules.
                    stopCountdown();
                    mDetailsShown = true;
                    mDetails.setFullscreen(true);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // The back-stack entry lets hideDetails pop the dialog and lets
                    // onBackStackChanged notice when something else pops it.
                    transaction.addToBackStack("details");
                    mDetails.show(transaction, "details");
                }
            }
        }
    };

    /**
     * Either closes the rules, or the first time shortens the wait to three seconds; for example,
     * with 7.4 s left the next tick sees a gap of more than one and sets the clock number
     * directly. The listener is then removed, so it works only once.
     */
    private View.OnClickListener mBeginMatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDetailsShown) {
                hideDetails();
            } else {
                if (mTimeToStart > 3 * SECOND) {
                    mTimeToStart = 3 * SECOND;
                    mBeginMatchButton.setOnClickListener(null);
                    mBeginMatchButton.setBackgroundResource(R.drawable.btn_bg_orange_med);
                }
            }
        }
    };

    /**
     * existingMatch is optional; without it joinMatch takes the plain tournament-join path.
     */
    public static VersusFragment newInstance(Tournament tournament, final Match existingMatch) {
        VersusFragment fragment = new VersusFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(ARG_TOURNAMENT, tournament);
        if (existingMatch != null) { fragment.getArguments().putParcelable(ARG_MATCH, existingMatch); }
        return fragment;
    }

    /**
     * Chooses the server call from mMatch: a completed rematch creates a new rematch, any other
     * rematch is accepted by match id, a live-event match and the no-match case join the
     * tournament with requestTransactionId, and any other existing match creates a rematch. Every
     * path uses the same callback.
     */
    private void joinMatch() {
        // Log the stored replay settings
        ReplaySettings replaySettings = LanravoPreferences.instance(getActivity())
                .getReplaySetting();
        if (replaySettings != null) { Timber.d(replaySettings.toString()); }
        else { Timber.d("Can't get replay settings"); }

        // Previous match and opponent still exists
        if (mMatch != null) {
            // Rematch
            if (mMatch.isRematch()) {
                // Previous match is completed. This is a rematch request.
                if (mMatch.getCategory().equals("COMPLETED")) {
                    UserApi.Rematch rematch = new UserApi.Rematch(getActivity(), mTournament, mMatch);
                    mUserApi.createRematch(mUser.getId(), rematch, mJoinMatchCallback());
                } else {
                    // Previous match is not complete. Accept the rematch.
                    UserApi.AcceptRematch acceptRematch = new UserApi.AcceptRematch(getActivity());
                    mUserApi.acceptMatch(mUser.getId(), mMatch.getId(), acceptRematch, mJoinMatchCallback());
                }
            } else if (mMatch.isLiveEvent()) {
                // Live event match: join through the tournament.
                UserApi.JoinMatch joinMatch = new UserApi
                        .JoinMatch(getActivity(), mTournament);
                mUserApi.joinMatch(mUser.getId(), requestTransactionId,
                        joinMatch, mJoinMatchCallback());
            } else {
                UserApi.Rematch rematch = new UserApi.Rematch(getActivity(), mTournament, mMatch);
                mUserApi.createRematch(mUser.getId(), rematch, mJoinMatchCallback());
            }
        } else {
            // No existing match: join the tournament.
            UserApi.JoinMatch joinMatch = new UserApi.JoinMatch(getActivity(), mTournament);
            mUserApi.joinMatch(mUser.getId(), requestTransactionId, joinMatch, mJoinMatchCallback());
        }
    }

    private LanravoCallback<Match> mJoinMatchCallback() {
        // The activity and fragment manager are captured now, so the handlers below use them even
        // if the fragment has since been detached.
        final FragmentActivity activity = getActivity();
        final FragmentManager provider = getFragmentManager();
        return new LanravoCallback<Match>(activity.getApplicationContext(), provider, false, true) {
            public void handleMatch(Match object) {
                // Results that arrive after the fragment is no longer added are dropped.
                if (!isAdded()) { return; }
                // The tournament and returned match are stored in LanravoContext before the game
                // is launched.
                LanravoContext.setCurrentMatch(mTournament, object);
                try {
                    GameUtils.startGame(activity);
                } catch (Exception e) {
                    Timber.e(e, getString(R.string.skz_vs_fail_join_match));
                    placeholderToast(getString(R.string.skz_vs_fail_join_match));
                } finally {
                    // Runs whether startGame succeeded or threw.
                    UserUtils.updateUser(activity);
                }
            }

            @Override
            public void failure(LanravoError error) {
                if (!isAdded()) { return; }
                // A network error shows the join-timeout dialog, with its listener passed to
                // newInstance; any other error shows the generic dialog, with its listener set
                // through the static setListener.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    GeneralAlertDialog.NoticeDialogListener listener = new
                            GeneralAlertDialog.NoticeDialogListener() {
                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) {
                            // Declining returns to the Play tab inside HomeActivity; from any
                            // other activity it opens HomeActivity without the welcome screen and
                            // finishes a WelcomeActivity host.
                            if (VersusFragment.this.getActivity() instanceof HomeActivity) {
                                HomeActivity.getHomeActivity()
                                        .navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                            } else {
                                Intent intent = new Intent(activity,
                                        HomeActivity.class);
                                intent
                                        .putExtra("hide_welcome_screen",
                                                true);
                                startActivity(intent);
                                if (activity instanceof WelcomeActivity) {
                                    activity.finish();
                                }
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            // Retrying repeats the same decision in joinMatch with the same
                            // transaction id.
                            VersusFragment.this.joinMatch();
                        }
                    };
                    GeneralAlertDialog dialog = GeneralAlertDialog
                            .newInstance(error,
                                    GeneralAlertDialogType.TIMEOUT_ON_JOIN_MATCH, listener);
                    dialog.show(getFragmentManager());
                } else {
                    GeneralAlertDialog.NoticeDialogListener listener = new
                            GeneralAlertDialog.NoticeDialogListener() {
                                @Override
                                public void onDialogNegativeClick(DialogFragment dialog) {
                                    if (VersusFragment.this.getActivity() instanceof
                                            HomeActivity) {
                                        // Unlike the network branch, this pops the host back stack
                                        // before switching to the Play tab.
                                        HomeActivity.getHomeActivity().getSupportFragmentManager
                                                ().popBackStack();
                                        HomeActivity.getHomeActivity().navigateHomeToTab
                                                (ReactHomeFragment.Tab.PLAY);
                                    } else {
                                        Intent intent = new Intent(activity,
                                                HomeActivity.class);
                                        intent
                                                .putExtra("hide_welcome_screen",
                                                        true);
                                        startActivity(intent);
                                        if (activity instanceof WelcomeActivity) {
                                            activity.finish();
                                        }
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onDialogPositiveClick(DialogFragment dialog) {
                                    VersusFragment.this.joinMatch();
                                }
                            };
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
                    GeneralAlertDialog.setListener(listener);
                    dialog.show(getFragmentManager());
                }
            }

            @Override
            public void success(Match match) {
                handleMatch(match);
            }
        };
    }

    /**
     * Hides the description and lets the title fill the header; dp values become pixels by
     * rounding, e.g. at density 2.0, 4 dp gives (int) 8.5 = 8 px and 15 dp gives 30 px.
     */
    private void resizeHeader() {
        mHeaderDescription.setVisibility(View.GONE);
        final float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(0, (int) (4 * density + 0.5F), 0, (int) (4 * density + 0.5F));
        int padding = (int) (15 * density + 0.5F);
        mHeaderTitle.setLayoutParams(layoutParams);
        mHeaderTitle.setPadding(padding, 0, padding, 0);
    }

    private void setupEventPlayers(View playerContainer) {
        // A live-event opponent slot shows a generic icon and an everyone label with no flag,
        // instead of one player.
        byId(playerContainer, R.id.avatar_frame).setBackgroundColor(Color.TRANSPARENT);
        ((AvatarImageView) byId(playerContainer, R.id.skz_vs_avatar)).setImageResource(R.drawable.liveevent_vs_icon);
        ((TextView) byId(playerContainer, R.id.skz_vs_player_name)).setText(R.string.skz_event_player_everyone);
        ((ImageView) byId(playerContainer, R.id.skz_vs_player_flag)).setVisibility(View.GONE);
    }

    /**
     * gravity places the card within its parent frame. The avatar and flag are loaded only when
     * their URLs are non-null; otherwise the inflated defaults stay, and the flag shows a
     * placeholder while it loads.
     */
    private void setupPlayer(View playerContainer, String name, String id, String avatarUrl, String flagUrl, final int gravity) {
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) playerContainer.getLayoutParams());
        params.gravity = gravity;
        playerContainer.setLayoutParams(params);

        ((TextView) byId(playerContainer, R.id.skz_vs_player_name)).setText(name);

        if (avatarUrl != null) {
            ((AvatarImageView) byId(playerContainer, R.id.skz_vs_avatar)).setPlayerIdAndAvatar(id, avatarUrl);
        }

        if (flagUrl != null) {
            ImageView flag = ((ImageView) byId(playerContainer, R.id.skz_vs_player_flag));
            Picasso.with(flag.getContext())
                    .load(flagUrl)
                    .placeholder(R.drawable.ic_flag_unknown)
                    .into(flag);
        }
    }

    public void hideDetails() {
        // The isAdded guard keeps a late call from touching the child fragment manager after
        // detach.
        if (!isAdded()) return;
        mDetailsShown = false;
        startCountdown();
        // mDetailsShown is cleared first, so the back-stack change this pop causes does not call
        // hideDetails again.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog exists by this point, so its window animation can be set.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationLeft;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the permission result is kept in LanravoContext, so later onResume calls skip
        // the request.
        if (requestCode == PERMISSION_CODE) {
            // On refusal the screen is dismissed, so a cash match does not start without capture
            // permission.
            if (resultCode == Activity.RESULT_OK) {
                // Store the relevant result data from user granting permissions
                LanravoContext.setReplayPermissions(resultCode, data);
                mPermissionsAcquired = true;
                startCountdown();
            } else {
                if (isAdded()) { dismiss(); }
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Arguments and the stored user are read here, before onCreateView uses them; onCreateView
        // reads mUser without a null check, so a user must already be stored.
        mTournament = getArguments().getParcelable(ARG_TOURNAMENT);
        mMatch = getArguments().getParcelable(ARG_MATCH);
        mUserApi = ApiClient.getInstance(activity).user();
        preference = LanravoUserPreferences.instance(activity);
        mUser = preference.getUser();
        // Registers this fragment to hear when the rules dialog leaves the child back stack.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onBackPressed() {
        Timber.d("Back Pressed..");
        if (mDetailsShown) {
            hideDetails();
            return true;
        }
        return false;
    }

    @Override
    public void onBackStackChanged() {
        // Covers the rules dialog being popped without hideDetails, such as by its own back
        // handling, so the flag and countdown are still restored.
        boolean hasEntries = getChildFragmentManager().getBackStackEntryCount() > 0;
        if (!hasEntries && mDetailsShown) {
            hideDetails();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back on the dialog leaves the screen only while more than three seconds remain; in the
        // last three seconds, or after the begin button, it is ignored.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if(mTimeToStart > 3 * SECOND) {
                    getFragmentManager().popBackStackImmediate();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        View root = inflater.inflate(R.layout.fragment_versus, container, false);
        ViewGroup meFrame = (ViewGroup) byId(root, R.id.skz_vs_player_left);
        View leftView = inflater.inflate(R.layout.layout_vs_player, meFrame, false);
        // The left slot is always the current user and is the only one that shows the you tag.
        setupPlayer(leftView, mUser.getUsername(),
                mUser.getId(), mUser.getAvatarUrl(), mUser.getFlagUrl(), Gravity.RIGHT);
        byId(leftView, R.id.skz_vs_avatar_you_tag).setVisibility(View.VISIBLE);
        meFrame.addView(leftView);

        ViewGroup theyFrame = (ViewGroup) byId(root, R.id.skz_vs_player_right);
        View rightView = inflater.inflate(R.layout.layout_vs_player, theyFrame, false);
        if (mTournament.isLiveEvent()) {
            setupEventPlayers(rightView);
        } else if (mMatch != null) {
            // Every player whose id differs from the user's is written into the same right view,
            // so with several opponents the last one wins; without a match or a live event the
            // slot keeps its inflated defaults.
            for (Player opponent : mMatch.getPlayers()) {
                if (!opponent.getUserId().equals(mUser.getId())) {
                    setupPlayer(rightView, opponent.getName(),
                            opponent.getUserId(),
                            opponent.getAvatarUrl(), opponent.getFlagUrl(), Gravity.LEFT);
                }
            }
        }
        theyFrame.addView(rightView);

        mClock = (ClockViewGroup) byId(root, R.id.skz_clock_frame);
        mFadeView = byId(root, R.id.skz_vs_black_fade_layer);
        mDetailsButton = byId(root, R.id.skz_btn_match_rules);
        mDetailsButton.setOnClickListener(mMatchDetailsClickListener);

        mBeginMatchButton = (FontButton) byId(root, R.id.skz_btn_begin_match);
        mBeginMatchButton.setOnClickListener(mBeginMatchClickListener);

        mHeaderTitle = (AutoResizeTextView) byId(root, R.id.skz_vs_match_title);
        mHeaderTitle.setText(mTournament.getName());
        mHeaderDescription = (AutoResizeTextView) byId(root, R.id.skz_vs_match_description);
        if (mTournament.isLiveEvent()) {
            mHeaderDescription.setText(mTournament.getDescription());
            mHeaderTitle.setTextColor(Color.GREEN);
            mHeaderTitle.setGradient(R.array.versus_title_live);
        } else {
            resizeHeader();
            mHeaderTitle.setGradient(R.array.versus_title);
        }

        TextView gameType = (TextView) byId(root, R.id.skz_game_type);
        // A maxPlayers of Integer.MAX_VALUE is shown as unlimited players.
        if(mTournament.getMaxPlayers() == Integer.MAX_VALUE) {
            gameType.setText(R.string.skz_vs_unlimited_players);
        } else {
            gameType.setText(getString(R.string.skz_vs_players, mTournament.getMaxPlayers()));
        }

        TextView isCash = (TextView) byId(root, R.id.skz_game_fee);
        AutoResizeTextView prizeInput = (AutoResizeTextView) byId(root, R.id.skz_vs_prize);
        // Three prize displays: a cash prize that is not custom, a custom prize, or Z points. A
        // live event with at least one ticket offer shows its entries instead of the cash fee.
        if (mTournament.isCash() && !mTournament.isCustomPrize()) {
            if (mTournament.isLiveEvent() && mTournament.getLiveEvent() != null && mTournament.getLiveEvent().getTicket_offers().size() > 0) {
                isCash.setText(getString(R.string.skz_vs_fee_entry_fmt, mTournament.getLiveEvent().getEntries()));
            } else {
                isCash.setText(getString(R.string.skz_vs_fee_cash_fmt, mTournament.getCashFee()));
            }
            prizeInput.setText(getString(R.string.skz_tournament_cash_prize_double,
                    mTournament.getTotalCashPrize()));

            // Set cash color
            prizeInput.setGradient(R.array.cash_gradient_colors);
        } else if (mTournament.isCustomPrize()) {
            isCash.setText(getString(R.string.skz_vs_fee_cash_fmt, mTournament.getCashFee()));
            // Shows the first custom prize's name, so that list must not be empty.
            prizeInput.setText(mTournament.getCustomPrizes().get(0).getName());
            // Set cash color
            prizeInput.setGradient(R.array.cash_gradient_colors);
        } else {
            isCash.setText(FontManager.instance(getActivity()).changeZStringToZSymbol(getString(R.string.skz_vs_fee_z_fmt, mTournament.getZFee())));
            byId(root, R.id.skz_vs_prize_z).setVisibility(View.VISIBLE);
            prizeInput.setText("" + mTournament.getTotalZPrize());
            // Set Z Points color
            prizeInput.setGradient(R.array.z_gradient_colors);
        }

        // Rough width of 60 px per character plus 20, capped at 600; for example, 6 characters
        // give 380 px, and 10 or more characters give 600.
        int charCount = prizeInput.getText().toString().length();
        int widthInputText = (int) (60 * charCount) + 20;
        ViewGroup.LayoutParams prizeTextLayout = prizeInput.getLayoutParams();
        prizeTextLayout.width = Math.min(widthInputText, 600);
        prizeTextLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        prizeInput.setLayoutParams(prizeTextLayout);
        prizeInput.invalidate();
        // Restored after the views are built; onResume then reads mDetailsShown to decide whether
        // to restart the countdown.
        if (savedInstanceState != null) {
            mTimeToStart = savedInstanceState.getLong(ICICLE_TIME_TO_START);
            mDetailsShown = savedInstanceState.getBoolean(ICICLE_IS_DETAILS_SHOWN);
        }
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing while the rules are open closes only the rules and keeps this screen.
        if (mDetailsShown) {
            hideDetails();
        } else {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the ticks; startCountdown later resets mLastTick, so the paused time is
        // not counted.
        stopCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for screen capture only for cash tournaments on Lollipop or later, when neither
        // this fragment nor LanravoContext already holds a result; until the result arrives, the
        // countdown is not started here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mTournament.isCash()
                && mPermissionsAcquired == false
                && LanravoContext.getReplayResultData() == null) {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(
                    projectionManager.createScreenCaptureIntent(),
                    PERMISSION_CODE);
        } else {
            if (!mDetailsShown) {
                startCountdown();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The remaining time and rules state are saved so a recreated screen resumes where it left
        // off.
        outState.putLong(ICICLE_TIME_TO_START, mTimeToStart);
        outState.putBoolean(ICICLE_IS_DETAILS_SHOWN, mDetailsShown);
    }

    public void startCountdown() {
        // Ticks subtract the time since mLastTick, so it is reset to now to start measuring from
        // this point.
        mLastTick = SystemClock.elapsedRealtime();
        mCountdown.reset();
        // Needs mClock, so this may only be called after onCreateView; the first tick is posted to
        // the UI thread.
        mClock.post(mCountdown);
    }

    public void startMatch() {
        if (mStartingMatch) { return; }
        mStartingMatch = true;

        // Both buttons are disabled so nothing can reopen the rules or change the timer while the
        // join request is in flight.
        mDetailsButton.setOnClickListener(null);
        mBeginMatchButton.setOnClickListener(null);
        joinMatch();
    }

    public void stopCountdown() {
        // Removes pending ticks and marks the task cancelled, so a tick already at zero will not
        // start the match.
        mClock.removeCallbacks(mCountdown);
        mCountdown.cancel();
    }

    /**
     * A Runnable with a cancel flag that reset clears and run checks before starting the match;
     * the base run does nothing.
     */
    abstract class CountdownTask implements Runnable {

        private boolean cancelled = false;

        public void reset() {
            cancelled = false;
        }

        public final void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
        }
    }

    // Ticks the clock down, fades the screen in the last three seconds and starts the match at zero
    private CountdownTask mCountdown = new CountdownTask() {
        @Override
        public void run() {
            // Subtracts the real elapsed time rather than the tick delay, so late posts do not
            // make the clock drift.
            mTimeToStart -= SystemClock.elapsedRealtime() - mLastTick;
            long msPerTick = SECOND / 10; // 10 fps
            // Whole seconds by truncation, e.g. 9 900 ms shows 9; a gap of one second decrements
            // the clock, and a bigger gap, such as after the begin button or a restore, sets the
            // number directly.
            int timeToDisplay = (int) (mTimeToStart / SECOND);
            int currentTime = mClock.getCurrentValue();
            if (timeToDisplay < currentTime) {
                if (currentTime - timeToDisplay == 1) {
                    mClock.decrement();
                } else {
                    mClock.setNumber(timeToDisplay);
                }
            }
            // In the last three seconds the clock ticks about every 33 ms and the fade grows
            // linearly, e.g. 1 500 ms left gives alpha 0.9 × (1 − 0.5) = 0.45.
            if (mTimeToStart < 3 * SECOND) {
                msPerTick = SECOND / 30;
                float fadeAmount = mTimeToStart / (float) (3 * SECOND);
                mFadeView.setAlpha(0.9f * (1 - fadeAmount));
            }
            // The display reaches 0 once less than a second remains, e.g. at 950 ms; then the
            // clock stops rescheduling and the match starts unless stopCountdown cancelled it.
            if (timeToDisplay > 0) {
                mLastTick = SystemClock.elapsedRealtime();
                mClock.postDelayed(this, msPerTick);
            } else if (!isCancelled()) {
                startMatch();
            }
        }
    };
}
