/*
 * Shows the leaderboard for one tournament match and loads more players as the user scrolls.
 * onCreate reads the match from the intent and fetches it again from the server, then fetches its
 * tournament; only that second response calls createList, which fills the list, sets up the
 * header, countdown and buttons, and scrolls to the user's own row. Scrolling to either end
 * requests 50 more players above or below. loadingDirection records the direction and also blocks
 * a second request until the page callback resets it to LOAD_NONE. Every merge goes through
 * sortAndRemoveExtraPlayers, which removes duplicates, sorts the list and trims it once it passes
 * 100 rows during a load.
 */
package com.lanravo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.event.EventScoreboardItemAdapter;
import com.lanravo.fragment.PLOWFragment;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.DateUtils;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class EventScoreboardActivity extends LanravoActivity {
    /**
     * LOAD_UP prepends earlier rows, LOAD_DOWN appends later ones, and LOAD_NONE means no page
     * request is in flight; sortAndRemoveExtraPlayers uses the same value to choose which end to
     * trim.
     */
    private static final int LOAD_UP = -1;
    private static final int LOAD_DOWN = 1;
    private static final int LOAD_NONE = 0;

    //
    //
    // Private Members
    //
    //

    /**
     * The current user
     */
    private User mUser;

    /**
     * The direction in which more players are currently being loaded
     */
    private int loadingDirection = LOAD_NONE;

    /**
     * The match for the current list
     */
    private Match mMatch;

    private String requestTransactionId = UUID.randomUUID().toString();
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutMgr;
    Handler mHandler;
    private UserApi userAPI;
    private Button playAgainButton;

    /**
     * Rows shown by the adapter. Each merge replaces this reference with a new list, so the
     * adapter must be given the new list every time, either through setPlayers or as a new
     * adapter.
     */
    private ArrayList<Player> mPlayers = new ArrayList<Player>();
    /**
     * The current user's own row in the loaded match, or null if it is absent; it is passed to the
     * adapter, and createList scrolls to it.
     */
    private Player mPlayer;
    /**
     * Set only in createList; the timer, rules dialog, share, play-again and LOAD_DOWN adapter all
     * read it after that.
     */
    private Tournament mTournament;
    /**
     * Cancelled in onDestroy so that its ticks stop updating the views of a destroyed activity.
     */
    private CountDownTimer liveEventCountDownTimer;


    //
    //
    // Constants
    //
    //
    public static final String MATCH = "plow_match";

    private void createList(final Tournament tournament, Match pMatch, User pUser) {
        // The user's row is looked up in the unfiltered match players, before sorting and
        // trimming.
        mPlayer = getMyPlayer(mMatch.getPlayers());
        // While loadingDirection is LOAD_NONE, as it is until a scroll starts a load, the first
        // page has its duplicates removed and is sorted but is not trimmed.
        mPlayers.addAll(sortAndRemoveExtraPlayers(mUser.getId(), mMatch.getPlayers(), loadingDirection));
        // Must be assigned before launchTimerEndDate, which reads the tournament's start and end
        // from this field.
        mTournament = tournament;
        mUser = pUser;

        TextView leagueName = (TextView) findViewById(R.id.skz_leaderboard_league);
        TextView ends = (TextView) findViewById(R.id.skz_leaderboard_ends);
        launchTimerEndDate(ends);
        // The countdown has already started, so this static end text stays only until the timer's
        // first tick replaces it; it has no visible effect when the timer has already hidden the
        // view.
        if (tournament != null && tournament.getLiveEvent() != null && tournament.getLiveEvent().getEnd() != null) {
            ends.setText(getString(R.string.skz_leaderboard_ends_little) + tournament.getLiveEvent().getEnd());
        } else {
            ends.setText("");
        }

        AutoResizeTextView leaderHeaderGuaranteed = (AutoResizeTextView) findViewById(R.id.leader_header_guaranteed);

        // Header prize text is the name of the position-1 custom prize when custom prizes exist
        // (empty if none has position 1). Otherwise it is the Z total when the cash total is 0, or
        // else the formatted cash total. It is empty when the tournament has no prizes.
        String rewardString = "";
        // check for custom prizes first
        if (tournament.getCustomPrizes().size() != 0) {

            for (final Tournament.CustomPrize customPrize : tournament.getCustomPrizes()) {
                if (customPrize.getPosition() == 1) {
                    rewardString = customPrize.getName();
                    break;
                }
            }
        } else if (tournament.getPrizes().size() != 0){
            if (tournament.getTotalCashPrize() == 0) {
                rewardString = getString(R.string.skz_user_balance_spinner_z) + tournament.getTotalZPrize();
            } else {
            rewardString = getString(R.string.skz_leader_winnings_cash_fmt, tournament.getTotalCashPrize());
            }
        }
        leaderHeaderGuaranteed.setText(rewardString);
        leagueName.setText(pMatch.getName());
        Button seeMoreButton = (Button)findViewById(R.id.see_more_button);
        Button spectateButton = (Button)findViewById(R.id.spectate_button);
        seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentManager fm = getSupportFragmentManager();
                LiveEventRuleDialog dialog =
                        LiveEventRuleDialog.newInstance();
                dialog.setTournament(mTournament);
                dialog.show(fm, "rules");
            }
        });

        // Spectate appears only for live events that have a stream URL, and it opens that URL with
        // ACTION_VIEW.
        if (tournament.isLiveEvent()) {
            if (tournament.getLiveEvent().getStream_url() == null) {
                spectateButton.setVisibility(View.GONE);
            } else {
                spectateButton.setVisibility(View.VISIBLE);
                spectateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = Uri.parse(tournament.getLiveEvent().getStream_url());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }
        } else {
            spectateButton.setVisibility(View.GONE);
        }

        RecyclerView.Adapter adapter = new EventScoreboardItemAdapter(pMatch, mPlayers, mPlayer,
                tournament.getCustomPrizes(), tournament.getPrizes(), mUser, true, this);
        mRecyclerView.setAdapter(adapter);

        Button share = (Button) findViewById(R.id.share_button);
        if (tournament.getLiveEvent() == null) {
            share.setVisibility(View.GONE);
        }
        Button next = (Button) findViewById(R.id.next_button);
        playAgainButton = (Button)findViewById(R.id.play_again_button);

        // Play-again visibility is decided only when the live event has a non-empty end; otherwise
        // the layout default stays. After the end it is hidden. Before the end it shows when no
        // entries are required or the live event's entries have reached the required count; for
        // example, 3 entries with 5 required hides it.
        if (tournament.getLiveEvent() != null &&tournament.getLiveEvent().getEnd() != null
                && tournament.getLiveEvent().getEnd().length() > 0) {
            Date end = DateUtils.getServerDate(mTournament.getLiveEvent().getEnd());
            Date now = DateUtils.getUtcDatetimeAsDate();
            if (end.before(now) && !end.equals(now)) {
                spectateButton.setVisibility(View.GONE);
                playAgainButton.setVisibility(View.GONE);
            } else if (mTournament.getEntries_required() == 0 || !mTournament.isLiveEvent()
                           || !(mTournament.getLiveEvent().getEntries() < mTournament.getEntries_required())) {
                playAgainButton.setVisibility(View.VISIBLE);
            } else {
                playAgainButton.setVisibility(View.GONE);
            }
        }
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareBody = mTournament.getLiveEvent().getShare_message();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                try {
                    // If no activity can take the chooser intent, the error is only logged.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.skz_share_title)));
                } catch (ActivityNotFoundException exception) {
                    Timber.e("Sharing error", exception);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened with the "plow_leagues" tag, this finishes with CLOSE_SCOREBOARD for
                // the caller instead of simply going back.
                String stringExtra = getIntent().getExtras().getString("plow_tag", "");
                if (stringExtra.equalsIgnoreCase("plow_leagues")) {
                    setResult(PLOWFragment.CLOSE_SCOREBOARD);
                    finish();
                } else {
                    onBackPressed();
                }
            }
        });

        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatchJoinController.promptForPlayAgain(EventScoreboardActivity.this, mTournament, null);
            }
        });
        // Brings the user's own row into view, 50 pixels below the top of the list.
        mLayoutMgr.scrollToPositionWithOffset(mPlayers.indexOf(mPlayer), 50);
    }

    /**
     * Linear search by user id; returns the first match, or null when the user is not in this
     * page.
     */
    private Player getMyPlayer(List<Player> pPlayers) {
        for(Player p : pPlayers) {
            if (p.getUserId().equals(mUser.getId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * A new callback is built for each page request. It merges the page into mPlayers according to
     * loadingDirection and resets the direction to LOAD_NONE on success or failure, which lets the
     * scroll listener start the next request.
     */
    private Callback<Match> getPlayersCallback() {
        final EventScoreboardActivity activity = this;
        return new LanravoCallback<Match>(this) {

            public void handleMatch(Match pMatch) {
                if (loadingDirection == LOAD_UP) {
                    // The first visible row is remembered so the list can scroll back to it after
                    // rows are inserted above, which keeps the visible content from jumping.
                    Player uiPlayer = mPlayers.get(mLayoutMgr.findFirstVisibleItemPosition());
                    mPlayers.addAll(0, pMatch.getPlayers());
                    mPlayers = sortAndRemoveExtraPlayers(mUser.getId(), mPlayers, loadingDirection);

                    ((EventScoreboardItemAdapter)mRecyclerView.getAdapter()).setPlayers(mPlayers);
                    // The existing adapter is kept; it is given the new list and then fully
                    // rebound.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    mLayoutMgr.scrollToPositionWithOffset(mPlayers.indexOf(uiPlayer), 0);
                } else if (loadingDirection == LOAD_DOWN) {
                    Player uiPlayer = mPlayers.get(mLayoutMgr.findFirstVisibleItemPosition());
                    mPlayers.addAll(pMatch.getPlayers());
                    mPlayers = sortAndRemoveExtraPlayers(mUser.getId(), mPlayers, loadingDirection);

                    // A downward load builds a new adapter from this page's match and swaps it in,
                    // removing and recycling existing views. The -60 offset puts the remembered
                    // row's top 60 pixels above the list's top edge.
                    RecyclerView.Adapter adapter = new EventScoreboardItemAdapter(pMatch, mPlayers, mPlayer,
                            mTournament.getCustomPrizes(), mTournament.getPrizes(), mUser, true, (FragmentActivity)activity);
                    ((EventScoreboardItemAdapter)adapter).setPlayers(mPlayers);
                    mRecyclerView.swapAdapter(adapter, true);
                    mLayoutMgr.scrollToPositionWithOffset(mPlayers.indexOf(uiPlayer), -60);
                }
                loadingDirection = LOAD_NONE;
            }

            @Override
            public void failure(LanravoError error) {
                loadingDirection = LOAD_NONE;
            }

            @Override
            public void success(Match pMatch) {
                handleMatch(pMatch);
            }
        };
    }

	private RecyclerView.OnScrollListener getScrollListener() {
	    return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, final int dy) {
                // The check runs in a Runnable posted to the handler created on the main thread in
                // onCreate, so it runs after this scroll callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only one page request runs at a time: a request starts only while
                        // loadingDirection is LOAD_NONE, and setting the direction here blocks
                        // further requests until the callback resets it.
                        if (loadingDirection == LOAD_NONE) {
                            if (dy < 0 && mLayoutMgr.findFirstVisibleItemPosition() == 0) {
                                loadingDirection = LOAD_UP;
                                // Upward load: 50 rows, with the first loaded player's id passed
                                // as the sixth argument.
                                userAPI.getMatch("application/json",  mUser.getId(), mMatch.getId(), 50, null,
                                        mPlayers.size() > 0 ? mPlayers.get(0).getId() : null, null, getPlayersCallback());
                            } else if (dy > 0 &&
                                    mLayoutMgr.findLastVisibleItemPosition() == mPlayers.size() - 1) {
                                loadingDirection = LOAD_DOWN;
                                // Downward load: 50 rows, with the last loaded player's id passed
                                // as the fifth argument.
                                userAPI.getMatch("application/json",  mUser.getId(), mMatch.getId(), 50,
                                        mPlayers.size() > 0 ? mPlayers.get(mPlayers.size()-1).getId() : null, null, null,
                                        getPlayersCallback());
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * On success this builds the whole screen; on failure it only logs, so the list and buttons
     * are never set up.
     */
    private Callback<Tournament> getTournament() {
        return new Callback<Tournament>() {
            public void handleTournament(Tournament pTournament, Response pRsp) {
                createList(pTournament, mMatch, mUser);
            }

            @Override
            public void failure(RetrofitError pError) {
                Timber.e("Error getting tournament: " + pError);
            }

            @Override
            public void success(Tournament pTournament, Response pResponse) {
                handleTournament(pTournament, pResponse);
            }
        };
    }

    /**
     * Counts down to the tournament end only once the tournament has started; before the start,
     * the end text is hidden.
     */
    private void launchTimerEndDate(final TextView pEnds) {
        final Date start = DateUtils.getServerDate(mTournament.getStart());
        final Date end = DateUtils.getServerDate(mTournament.getEnd());
        Date now = DateUtils.getUtcDatetimeAsDate();
        if (!start.after(now)) {
            // Ticks every second for the time left until the end. If the end has already passed,
            // CountDownTimer.start calls onFinish at once, inside createList and before
            // playAgainButton is assigned, which is why onFinish checks it for null.
            liveEventCountDownTimer = new CountDownTimer(end.getTime() - now.getTime(), 1000) {

                public void onTick(long millisUntilFinished) {
                    // Takes the larger units out of each field: 3,723,000 ms gives 1 hour, 62 - 60
                    // = 2 minutes and 3723 - 3720 = 3 seconds, so it shows 01:02:03. Hours do not
                    // wrap at 24, so 26 hours shows as 26:00:00.
                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    pEnds.setText(getString(R.string.skz_tournament_ends_in, hms));
                }

                public void onFinish() {
                    pEnds.setText(getString(R.string.skz_no_time_left));
                    pEnds.setVisibility(View.GONE);
                    if (playAgainButton != null) {
                        playAgainButton.setVisibility(View.GONE);
                    }
                }

            }.start();

        } else {
            pEnds.setVisibility(View.GONE);
        }
    }

    private ArrayList<Player> sortAndRemoveExtraPlayers(String pUserId, List<Player> pPlayers, final int loadingDirection) {
        // The LinkedHashSet drops duplicates by Player equality and keeps the first copy, so a row
        // that is in both the old list and a new page appears once.
        Set<Player> set = new LinkedHashSet<Player>();
        set.addAll(pPlayers);
        ArrayList<Player> playerList = new ArrayList<Player>();
        playerList.addAll(set);
        // Sorted by Player's natural ordering.
        Collections.sort(playerList);
        // Past 100 rows, an upward load keeps the first 100 and a downward load drops the first
        // 50; for example, 150 rows loading down leave indexes 50 to 149. LOAD_NONE keeps every
        // row.
        if (playerList.size() > 100) {
           if (loadingDirection == LOAD_UP) {
               playerList = new ArrayList<Player>(playerList.subList(0, 100));
           } else if (loadingDirection == LOAD_DOWN) {
               playerList = new ArrayList<Player>(playerList.subList(50, playerList.size()));
           }

        }
        // The user's row is removed from an end of the list when its position is not adjacent to
        // its neighbour's. For example, a last row at position 500 after a row at 59 fails the
        // check (499 != 59) and is dropped. At most one row is removed per call, and the first row
        // is checked before the last.
        if (playerList.size() > 1) {
            Player playerFirst = playerList.get(0);
            Player playerLast = playerList.get(playerList.size() - 1);
            if (playerFirst.getUserId().equals(pUserId) &&
                    playerFirst.getPosition() + 1 != playerList.get(1).getPosition()) {
                playerList.remove(0);

            } else if (playerLast.getUserId().equals(pUserId) &&
                    playerLast.getPosition() - 1 != playerList.get(playerList.size() - 2).getPosition()) {
                playerList.remove(playerList.size() - 1);

            }
        }
        return playerList;
    }

	@Override
	public void navigateTo(Fragment pFragment) {
		// Replaces the contents container with the fragment and records the change on the back
		// stack; the four animations are enter, exit, pop-enter and pop-exit.
		getSupportFragmentManager()
			.beginTransaction()
			.addToBackStack((String) null)
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left, R.anim.slide_in_qtr_left, R.anim.slide_out_right)
			.replace(R.id.contents_container, pFragment)
			.commit();
	}

    @Override
    public void onBackPressed() {
        // finish runs after the default handling, so the activity closes even when that handling
        // has popped a fragment from the back stack.
        super.onBackPressed();
        finish();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_leaderboard);
		// The intent's match supplies only the ids for the request below; the server copy replaces
		// mMatch before its tournament is fetched.
		mMatch = (Match) getIntent().getParcelableExtra(MATCH);
        mUser = LanravoUserPreferences.instance(this).getUser();
        userAPI = ApiClient.getInstance(this).user();
        mLayoutMgr = new LinearLayoutManager(this);
        mLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView = (RecyclerView)findViewById(R.id.custom_items_recycler_view);

        mRecyclerView.setLayoutManager(mLayoutMgr);
        mRecyclerView.setOnScrollListener(getScrollListener());
		mHandler = new Handler();
		// Fetches the first 50 players. On success the tournament is fetched next and its callback
		// builds the screen; on failure this only logs.
		userAPI.getMatch(
				"application/json", mUser.getId(), mMatch.getId(),50, null, null, true, new Callback<Match>() {
					public void handleMatch(Match pMatch, Response pRsp) {
						mMatch = pMatch;
						ApiClient
                                .getInstance(getApplicationContext())
                                .api()
                                .getTournament(mMatch.getTournamentId(), getTournament());
					}

					@Override
					public void failure(RetrofitError pError) {
						Timber.e("Error getting match: " + pError);
					}

					@Override
					public void success(Match pMatch, Response pResponse) {
						handleMatch(pMatch, pResponse);
					}
				});
	}

    @Override
    protected void onDestroy() {
        // Stops the countdown before the activity's views go away.
        if (liveEventCountDownTimer != null) {
            liveEventCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
