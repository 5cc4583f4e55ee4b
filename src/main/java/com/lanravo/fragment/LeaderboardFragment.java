/*
 * Shows leaderboards in one of two modes. The home mode shows a card for each running cash and Z
 * board, with three rows around the current user. The detail mode shows one board as a list that
 * loads more players as the user scrolls either way. onActivityCreated picks the mode from the
 * arguments: with a leaderboard it builds the header and loads or restores players, and without
 * one it fetches all boards and lets mLeaderboardsCallback choose between the unlock screen, home,
 * a congrats screen or the unlocked dialog. Scrolling sets loadingDirection before each page
 * request, and getPlayersCallback merges, dedupes, sorts and trims mPlayers, then updates the
 * first and last id cursors. Time-left runnables repost themselves on their TextView more often as
 * a board's end nears, and onPause/onResume stop and restart them.
 */
package com.lanravo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.leaderboard.LeaderboardAdapter;
import com.lanravo.leaderboard.LeaderboardAdapterItem;
import com.lanravo.leaderboard.LeaderboardViewHolder;
import com.lanravo.leaderboard.PlaceholderPlayer;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class LeaderboardFragment extends RecyclerViewFragment {

    /**
     * With no leaderboard argument, onActivityCreated fetches all leaderboards and the fragment
     * runs in home mode.
     */
    public static LeaderboardFragment newInstance() {
        return newInstance(new Bundle());
    }

    /**
     * Gives the fragment a fresh arguments Bundle and copies the caller's entries into it; null
     * args leave it empty.
     */
    public static LeaderboardFragment newInstance(Bundle args) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment.setArguments(new Bundle());
        if(args != null) {
            fragment.getArguments().putAll(args);
        }
        return fragment;
    }

    /**
     * The ARG_LEADERBOARD entry makes onActivityCreated build the detail view for this board.
     */
    public static LeaderboardFragment newInstance(Leaderboard leaderboard) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_LEADERBOARD, leaderboard);
        return newInstance(args);
    }
    /**
     * Only the match and tournament are stored, with no ARG_LEADERBOARD, so onActivityCreated
     * takes the fetch-all-leaderboards path.
     */
    public static LeaderboardFragment newInstance(Match match, Tournament tournament) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_MATCH, match);
        args.putParcelable(ARG_TOURNAMENT, tournament);
        return newInstance(args);
    }

    /**
     * onActivityCreated reads these keys from the arguments, and onSaveInstanceState writes the
     * leaderboard, player list and list position under the same keys.
     */
    private static final String ARG_LIST_POS = ".firstVisiblePos";
    private static final String ARG_PLAYERS = ".playerListParcel";
    private static final String ARG_LEADERBOARD = ".leaderboardParcel";
    private static final String ARG_MATCH = ".matchParcel";
    private static final String ARG_TOURNAMENT = ".tournamentParcel";
    private List<Tournament> customEvents;
    /**
     * Stays true until the first players response is applied, so the auto-scroll to the user's own
     * row happens once.
     */
    private boolean mFirstLoad = true;
    /**
     * Backs the detail adapter. Each merge in getPlayersCallback dedupes and sorts it and, once it
     * passes 100 entries, trims it by load direction.
     */
    private ArrayList<Leaderboard.Player> mPlayers = new ArrayList<>();
    private Leaderboard mLeaderboard;

    private LinearLayoutManager mLayoutMgr;
    private LayoutInflater mInflater;
    private LanravoApi mLanravoApi;
    private User mUser;
    private View mRootView;
    private View mLoading;
    private TextView mTimeLeft;
    /**
     * The number of placeholder rows a home card shows when its board has no players.
     */
    private int itemsInView = 3;
    private int heightOfItem = 49;
    /**
     * Loaded from user preferences. While false, the next leaderboards response shows the unlocked
     * dialog instead of home and sets it to true.
     */
    private boolean mHasSeen;
    private FontTextView mTutorial2Header;
    private LanravoUserPreferences userPrefs;
    private LanravoPreferences globalPrefs;
    /**
     * Ids of the first and last real (non-placeholder) players in mPlayers, sent as cursors for
     * the LOAD_UP and LOAD_DOWN page requests.
     */
    private String mFirstPlayerId;
    private String mLastPlayerId;
    /**
     * LOAD_NONE when no page request is in flight. The scroll listener sets it before a request,
     * and the players callback reads it to choose prepend or append, then resets it. The first
     * load leaves it at LOAD_NONE, so it goes through the append branch.
     */
    private int loadingDirection;
    private static final int LOAD_NONE = 0;
    private static final int LOAD_UP = -1;
    private static final int LOAD_DOWN = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has already run, so mRootView, mLoading and mLayoutMgr exist for the setup
        // below and for the callbacks.
        super.onActivityCreated(savedInstanceState);

        userPrefs = LanravoUserPreferences.instance(getActivity());
        globalPrefs = LanravoPreferences.instance(getActivity());

        mUser = userPrefs.getUser();
        mLanravoApi = ApiClient.getInstance(getActivity()).api();
        mHasSeen = userPrefs.hasSeenLeaderboard();

        // Detail mode. The header is built at once from the parcelled board, before any players
        // arrive.
        if (getArguments().containsKey(ARG_LEADERBOARD)) {
            mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
            setupHeader();
            // Restored players fill the adapter directly with no network call.
            if (getArguments().containsKey(ARG_PLAYERS)) {
                mPlayers = getArguments().getParcelableArrayList(ARG_PLAYERS);
                // set our lastID that we received
                if (mPlayers != null) {
                    // Sets the downward cursor so the next LOAD_DOWN page continues after the last
                    // restored player.
                    mLastPlayerId = mPlayers.get(mPlayers.size() - 1).getId();
                }

                int firstVisiblePos = getArguments().getInt(ARG_LIST_POS, 0);
                setAdapter(new LeaderboardAdapter(getActivity(), mLeaderboard, mPlayers));
                getRecyclerView().scrollToPosition(firstVisiblePos);
            } else {
                // First page of 50 with no cursors. loadingDirection is still LOAD_NONE, so the
                // callback appends these players and builds the adapter.
                mPlayers.clear();
                mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, null, null, null, getPlayersCallback());
            }
        } else {
            // Home mode. Which screen to show depends on the boards returned.
            mLanravoApi.getLeaderboards(mLeaderboardsCallback());
        }
    }

    /**
     * Endless scrolling in both directions: a page request goes out once the visible rows are
     * within threshold items of either end of the list.
     */
    private RecyclerView.OnScrollListener mEndlessScroller = new RecyclerView.OnScrollListener() {
        private final int threshold = 10;
        private int itemCount = 0;
        private int distance = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Only one page request may be in flight. The callback's success or failure resets
            // loadingDirection.
            if (LeaderboardFragment.this.loadingDirection == LOAD_NONE) {

                // Any dy that is not negative, including 0, takes the downward branch.
                if (dy < 0) {
                    // then we're scrolling up.  If we're in the first ten items, we should load more.
                    this.distance = mLayoutMgr.findFirstCompletelyVisibleItemPosition();
                    // For example, if the first fully visible row is position 4, then 4 < 10, so
                    // the 50 players before mFirstPlayerId are requested.
                    if (this.distance < threshold) {
                        LeaderboardFragment.this.loadingDirection = LOAD_UP;
                        mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, null, mFirstPlayerId, null, getPlayersCallback());
                    }
                } else {
                    this.itemCount = mLayoutMgr.getItemCount();
                    // For example, with 60 items and the last visible row at position 52, distance
                    // is 8 < 10, so a downward load fires.
                    this.distance = this.itemCount - mLayoutMgr.findLastVisibleItemPosition();
                    // A trailing placeholder means the prize slots past the real players were
                    // padded, so no later page is requested. An empty list also stops it.
                    if (this.distance < threshold && mPlayers.size() > 0 && ! (mPlayers.get(mPlayers.size()-1) instanceof PlaceholderPlayer)) {
                        LeaderboardFragment.this.loadingDirection = LOAD_DOWN;
                        mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, mLastPlayerId, null, null, getPlayersCallback());
                    }
                }
            }
        }
    };

    /**
     * Returns a new list of the non-placeholder players in their original order. The input list is
     * left as it is.
     */
    private ArrayList<Leaderboard.Player> removePlaceholders(List<Leaderboard.Player> players) {
        ArrayList<Leaderboard.Player> myList = new ArrayList<>();
        for (Leaderboard.Player player: players) {
            if (! (player instanceof PlaceholderPlayer)) {
                myList.add(player);
            }
        }

        return myList;
    }

    /**
     * One callback type serves the first detail load and both scroll directions. What it does
     * depends on loadingDirection when the response arrives.
     */
    private Callback<Leaderboard.Player[]> getPlayersCallback() {

        final FragmentActivity ctx = getActivity();

        return new LanravoCallback<Leaderboard.Player[]>(ctx) {
            public void applyPlayers(Leaderboard.Player[] result) {
                mLoading.setVisibility(View.GONE);
                // Copied into an ArrayList because the Arrays.asList view has a fixed size and
                // placeholders may be appended.
                List<Leaderboard.Player> myList = new ArrayList<>(Arrays.asList(result));
                // Pads empty prize slots only when this page starts at place 1 or is empty. For
                // example, 3 prizes and 1 player give startAt = 2 and placeAt = 2, which adds
                // placeholders for places 2 and 3.
                if (mLeaderboard.getNumPlayers() < mLeaderboard.getPrizes().size()) {
                    if ((myList.size() == 0) || (myList.get(0).getPlace() == 1)) {
                        // we need to add some holes, because we don't have enough players to fill all the prizes.
                        // add a placeholder
                        int startAt = mLeaderboard.getPrizes().size() - mLeaderboard.getNumPlayers();
                        int placeAt = mLeaderboard.getNumPlayers() + 1;
                        for (int i = 0; i < startAt; i++) {
                            PlaceholderPlayer pp = new PlaceholderPlayer(ctx, i + placeAt);
                            myList.add(pp);
                        }
                    }
                }

                // Anchor row, used to restore the scroll position after the list changes.
                Leaderboard.Player previousFirstOrLastPos = null;
                // Strips padding from earlier responses before merging, so only this response's
                // placeholders (in myList) stay in the list.
                mPlayers = removePlaceholders(mPlayers);
                // Prepend path: the merged list is trimmed to its first 100 entries, and the
                // existing adapter gets the new items in place.
                if (LeaderboardFragment.this.loadingDirection == LOAD_UP) {
                    // we are adding items to the front
                    if (mPlayers.size() > 0) {
                        previousFirstOrLastPos = mPlayers.get(0);
                    }
                    mPlayers.addAll(0, myList);
                    mPlayers = sortAndRemoveExtraPlayers(mPlayers, LeaderboardFragment.this.loadingDirection);
                    ((LeaderboardAdapter) getAdapter()).setItems(LeaderboardAdapter.getItems(mPlayers));
                    getAdapter().notifyDataSetChanged();
                    // Only an anchor with an id is looked up. The offset of 20 keeps the row the
                    // user was reading near the top after rows are inserted above it.
                    if ((previousFirstOrLastPos != null) && (previousFirstOrLastPos.getId() != null)) {
                        int autoScrollTo = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(previousFirstOrLastPos);
                        mLayoutMgr.scrollToPositionWithOffset(autoScrollTo, 20);
                    }
                } else {
                    // we are appending items to the end
                    // remember the current last item so we can scroll back to it
                    if (mPlayers.size() > 0) {
                        previousFirstOrLastPos = mPlayers.get(mPlayers.size() - 1);
                    }
                    mPlayers.addAll(myList);
                    mPlayers = sortAndRemoveExtraPlayers(mPlayers, LeaderboardFragment.this.loadingDirection);
                    LeaderboardAdapter newAdapter = new LeaderboardAdapter(ctx, mLeaderboard, mPlayers);
                    LeaderboardFragment.this.swapAdapter(newAdapter);
                    // Scrolls only when rows were added, placing the previous last row near the
                    // bottom so the new rows appear below it.
                    if ((previousFirstOrLastPos != null) && (previousFirstOrLastPos.getId() != null) && (myList.size() > 0)) {
                        int autoScrollTo = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(previousFirstOrLastPos);
                        mLayoutMgr.scrollToPositionWithOffset(autoScrollTo, mLayoutMgr.getHeight() - 70);
                    }
                }

                // If we are here for the first time, auto-scroll down and put us in the halfway spot in the table
                if (mFirstLoad && (mLeaderboard.getPlayer() != null)) {
                    // figure out where we are in the full list and scroll to that point.
                    int position = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(mLeaderboard.getPlayer());
                    // A position of 0 or below needs no scroll. Otherwise the offset of half the
                    // layout height centres the user's row.
                    if (position > 0) {
                        mLayoutMgr.scrollToPositionWithOffset(position, mLayoutMgr.getHeight() / 2);
                    }
                }
                // after we load, reset the first and last player ids from the sorted list
                mFirstLoad = false;
                // Cursors come from real players only, so a placeholder never becomes a request
                // cursor. With no real players they keep their old values.
                List<Leaderboard.Player> trimmedList = removePlaceholders(mPlayers);
                if (trimmedList.size() > 0) {
                    mFirstPlayerId = trimmedList.get(0).getId();
                    mLastPlayerId = trimmedList.get(trimmedList.size() - 1).getId();
                }
                // Cleared after the merge, so the scroll listener may issue its next request.
                LeaderboardFragment.this.loadingDirection = LOAD_NONE;
            }

            @Override
            public void success(Leaderboard.Player[] players) {
                applyPlayers(players);
            }

            @Override
            public void failure(LanravoError error) {
                // Also resets the direction, so a later scroll can retry the page.
                mLoading.setVisibility(View.GONE);
                LeaderboardFragment.this.loadingDirection = LOAD_NONE;
            }
        };
    }

    /**
     * Builds the three-row excerpt for one home card. It shows the rows around the user when the
     * user's name is in the result, and otherwise the board's top players. Short lists are padded
     * with placeholders, and the rows are inflated and added straight into homeContainer.
     */
    private Callback<Leaderboard.Player[]> getPlayersWithUserCallback(final ViewGroup homeContainer, final Leaderboard leaderboard) {

        final FragmentActivity ctx = getActivity();

        return new LanravoCallback<Leaderboard.Player[]>(ctx) {
            public void applyPlayersWithUser(Leaderboard.Player[] result) {
                List<Leaderboard.Player> tempList = new ArrayList<>();
                int length = result.length;
                boolean playerInList = false;
                List<Leaderboard.Player> newList = new ArrayList<>(Math.max(length, 0));
                newList.addAll(Arrays.asList(result));
                if (length != 0) {
                    for (int j = 0; j < newList.size(); j++) {
                        // The user is matched by a case-insensitive comparison of player name and
                        // username, not by id.
                        if (newList.get(j).getName().equalsIgnoreCase(mUser.getUsername())) {
                            // Fewer than 3 players: all are kept and placeholders fill places up
                            // to 3. For example, 2 players give diff = 1, so one placeholder at
                            // place 4 - 1 = 3.
                            if (newList.size() < 3) {
                                playerInList = true;
                                for (Leaderboard.Player player : newList) {
                                    tempList.add(player);
                                }
                                int diff = 3 - newList.size();
                                for (int i = diff; i > 0; i--) {
                                    PlaceholderPlayer filler = new PlaceholderPlayer(ctx, 4 - i);
                                    tempList.add(filler);
                                }
                            } else if (j == 0) {
                                //Is at the top of the leaderboard
                                Timber.d("FIRST PLACE!");
                                playerInList = true;
                                tempList.add(newList.get(j));
                                tempList.add(newList.get(j + 1));
                                tempList.add(newList.get(j + 2));
                            } else if (j == newList.size() - 1) {
                                // Bottom
                                Timber.d("LAST PLACE!");
                                playerInList = true;
                                tempList.add(newList.get(j - 2));
                                tempList.add(newList.get(j - 1));
                                tempList.add(newList.get(j));
                            } else {
                                Timber.d("ANOTHER PLACE!");
                                playerInList = true;
                                tempList.add(newList.get(j - 1));
                                tempList.add(newList.get(j));
                                tempList.add(newList.get(j + 1));
                            }
                        }
                    }

                } else {
                    // Empty board: placeholders for places 1 to itemsInView go into newList, which
                    // becomes tempList below.
                    for (int i = 1; i <= itemsInView; i++) {
                        PlaceholderPlayer filler = new PlaceholderPlayer(ctx, i);
                        newList.add(filler);
                    }
                }
                if (length != 0) {
                    // The user was not found, so the card falls back to the board's top players.
                    if (!playerInList) {
                        if (leaderboard.getTopPlayers().size() == (itemsInView)) {
                            tempList = leaderboard.getTopPlayers();
                        } else {
                            for (int i = 0; i < leaderboard.getTopPlayers().size(); i++) {
                                tempList.add(leaderboard.getTopPlayers().get(i));
                            }
                            // For example, 1 top player gives diff = 2, so placeholders at places
                            // 2 and 3. With more than 3 top players diff is negative, no padding
                            // is added, and every top player is copied.
                            int diff = 3 - leaderboard.getTopPlayers().size();
                            for (int i = diff; i > 0; i--) {
                                PlaceholderPlayer filler = new PlaceholderPlayer(ctx, 4 - i);
                                tempList.add(filler);
                            }
                        }
                    }
                } else {
                    tempList = newList;
                }
                List<LeaderboardAdapterItem> items = LeaderboardAdapter.getItems(tempList);
                List<Leaderboard.Prize> prizes = leaderboard.getPrizes();
                // A board with no prizes hides the prizes title in the card that contains this row
                // container.
                if (prizes.size() == 0) {
                    TextView prizesTitle = byId(((View) homeContainer.getParent()), R.id.prizes_title);
                    prizesTitle.setVisibility(View.GONE);
                }
                for (int i = 0; i < items.size(); i++) {
                    LeaderboardAdapterItem item = items.get(i);
                    // Each row's view holder is inflated against homeContainer and switched to its
                    // home layout before binding.
                    LeaderboardViewHolder row = item.getViewHolder(mInflater, homeContainer, leaderboard);
                    row.prepForHome();
                    // Binds with the current user's id, the cash winnings format and the board's
                    // prize list.
                    row.bind(item, mUser.getId(), R.string.skz_leader_winnings_cash_fmt, prizes);
                    homeContainer.addView(row.itemView);
                }
            }

            @Override
            public void failure(LanravoError error) {
                // On failure no rows are added, so the card's player list stays empty.
                LeaderboardFragment.this.loadingDirection = LOAD_NONE;
            }

            @Override
            public void success(Leaderboard.Player[] players) {
                applyPlayersWithUser(players);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for setupHeader, setupHome and the home row view holders, which inflate later from
        // callbacks.
        mInflater = inflater;
        mRootView = mInflater.inflate(R.layout.fragment_leaderboard, container, false);
        mLoading = byId(mRootView, R.id.skz_leaderboard_loading);
        setRecyclerView(byId(mRootView, R.id.skz_leaderboard_list));
        getRecyclerView().setHasFixedSize(false);
        mLayoutMgr = new LinearLayoutManager(getActivity());
        getRecyclerView().setLayoutManager(mLayoutMgr);
        // The endless scroller is attached even in home mode. It only requests pages while the
        // adapter has rows.
        getRecyclerView().setOnScrollListener(mEndlessScroller);

        customEvents = new ArrayList<>();

        return mRootView;
    }

    /**
     * Fills the detail header from mLeaderboard, which must be set: league type, total prize, a
     * breakdown of the three places and the time-left line.
     */
    private void setupHeader() {
        // we have a leaderboard
        ViewGroup headerContainer = byId(mRootView, R.id.skz_leaderboard_header);
        // attachToRoot is true, so the returned view is headerContainer itself, and the lookups
        // below search the whole container.
        View headerView = mInflater.inflate(R.layout.header_leaderboard, headerContainer, true);
        ImageView leagueIcon = byId(headerView, R.id.skz_leaderboard_league_icon);
        TextView leagueType = byId(headerView, R.id.skz_leaderboard_league);
        ImageView zLogo = byId(headerView, R.id.leader_header_z_logo);
        FontTextView heroPrize = byId(headerView, R.id.leader_header_prize);
        FontTextView inPrizes = byId(headerView, R.id.leader_header_in_prizes);
        FontTextView guaranteedPrizes = byId(headerView,R.id.leader_header_guaranteed);
        RelativeLayout totalPrizesArea = byId(headerView, R.id.leader_header_prize_area);
        TextView noPrizes = byId(headerView, R.id.prizes_title);

        // The prize area is hidden when the total is zero, but its text is still set below.
        if (mLeaderboard.getTotalPrizes() == 0) {
            totalPrizesArea.setVisibility(View.GONE);
        }
        float totalPrizeAmount = mLeaderboard.getTotalPrizes();
        // Z and cash boards differ in icon, type label, total format and gradient array.
        if (mLeaderboard.isZ()) {
            // set the image and heading
            leagueIcon.setImageResource(R.drawable.ic_streamtype_rank);
            leagueType.setText(R.string.skz_leaderboard_z_type);
            // total prize on top
            String prizeText = getString(R.string.skz_leader_winnings_z_fmt, totalPrizeAmount);
            heroPrize.setText(prizeText);
            int gradientColors = R.array.z_gradient_colors;
            heroPrize.setGradient(gradientColors);
            inPrizes.setGradient(gradientColors);
            guaranteedPrizes.setGradient(gradientColors);
        } else {
            leagueType.setText(R.string.skz_leaderboard_cash_type);
            zLogo.setVisibility(View.GONE);
            String prizeText = getString(R.string.skz_leader_winnings_cash_new_fmt, totalPrizeAmount);
            heroPrize.setText(prizeText);
            // A cash board with no prizes also hides the prizes title.
            if(mLeaderboard.getPrizes().size() == 0) {
                noPrizes.setVisibility(View.GONE);
            }
            int gradientColors = R.array.cash_gradient_colors;
            heroPrize.setGradient(gradientColors);
            inPrizes.setGradient(gradientColors);
            guaranteedPrizes.setGradient(gradientColors);
        }
        // 1st, 2nd, and 3rd place prizes
        // Get so can be in ascending order
        List<Leaderboard.Prize> prizes = mLeaderboard.getPrizes();

        // The per-place breakdown shows only with exactly 3 prizes. They are sorted by ascending
        // place so index 0 is first place.
        if (prizes.size() == 3) {
            Collections.sort(prizes, new Comparator<Leaderboard.Prize>() {
                @Override
                public int compare(Leaderboard.Prize p1, Leaderboard.Prize p2) {
                    return p1.getPlace() - p2.getPlace();
                }
            });

            FontTextView prizeSpot1 = byId(headerView, R.id.skz_leaderboard_prize_1st);
            FontTextView prizeSpot2 = byId(headerView, R.id.skz_leaderboard_prize_2nd);
            FontTextView prizeSpot3 = byId(headerView, R.id.skz_leaderboard_prize_3rd);
            int gradientColors;
            if (mLeaderboard.isZ()) {
                gradientColors = R.array.z_gradient_colors;
                prizeSpot1.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(0).getAmount()));
                prizeSpot2.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(1).getAmount()));
                prizeSpot3.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(2).getAmount()));
                // Z prizes also show their three extra per-place views.
                byId(headerView,R.id.skz_leaderboard_prize_z1).setVisibility(View.VISIBLE);
                byId(headerView,R.id.skz_leaderboard_prize_z2).setVisibility(View.VISIBLE);
                byId(headerView,R.id.skz_leaderboard_prize_z3).setVisibility(View.VISIBLE);
            } else {
                gradientColors = R.array.cash_gradient_colors;
                String p1text = getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(0).getAmount());
                prizeSpot1.setText(p1text);
                String p2text = getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(1).getAmount());
                prizeSpot2.setText(p2text);
                String p3text = getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(2).getAmount());
                prizeSpot3.setText(p3text);
            }
            prizeSpot1.setGradient(gradientColors);
            prizeSpot2.setGradient(gradientColors);
            prizeSpot3.setGradient(gradientColors);
        } else {
            // With any other prize count the whole per-place row is hidden.
            View prizesLayout = byId(headerView, R.id.skz_leaderboard_header_prizes);
            prizesLayout.setVisibility(View.GONE);
        }

        // set the time left
        mTimeLeft = byId(headerView, R.id.skz_leaderboard_ends);

        // Cancels pending posts of the current updater on this view before replacing it. run()
        // then draws the text at once and schedules its own next tick.
        mTimeLeft.removeCallbacks(mTimeLeftUpdater);
        mTimeLeftUpdater = newTimeLeftUpdater(mTimeLeft, mLeaderboard);
        mTimeLeftUpdater.run();
    }

    /**
     * Earlier sections are removed first. Each board's section gets its own time-left updater,
     * bound to that board and its view.
     */
    private void setupHome(final Leaderboard cashBoard, final Leaderboard zBoard) {
        byId(mRootView, R.id.skz_leaderboard_home_scrollview).setVisibility(View.VISIBLE);
        final ViewGroup homeContainer = byId(mRootView, R.id.skz_leaderboard_home_container);
        // Both pending chains are stopped before removeAllViews drops the views they would keep
        // posting to.
        if (mTimeLeft != null) {
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
        }
        if (mCashTimeLeft != null) {
            mCashTimeLeft.removeCallbacks(mCashTimeLeftUpdater);
        }
        homeContainer.removeAllViews();

        // Each board present gets its own card, inflated and added in order: cash first, then Z.
        if (cashBoard != null) {
            Timber.d("Setting up Leaderboard CASH Home...");
            float totalCashPrizes = cashBoard.getTotalPrizes();

            View homeCashLayout = mInflater.inflate(R.layout.skz_leaderboard_home_cash, homeContainer, false);
            homeContainer.addView(homeCashLayout);

            // hide the prizes layout when there are no prizes
            RelativeLayout prizesLayout = byId(homeCashLayout, R.id.prizes_info_layout);
            // Float compare with zero: the prize info hides only when the total is exactly 0.
            if (0 == totalCashPrizes) {
                prizesLayout.setVisibility(View.GONE);
            }

            Button  allLeadershipCash  = byId(homeCashLayout, R.id.leader_home_all_ranking_cash);
            allLeadershipCash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    Timber.d("showLeaderboard(CASH)");
                    showLeaderboard(cashBoard);
                }
            });

            final ViewGroup cashHomePlayerList = byId(homeCashLayout, R.id.skz_leaders_home_container);

            TextView totalPrizeCash = byId(homeCashLayout, R.id.leader_header_prize);
            String prizeCash = getString(R.string.skz_leader_winnings_cash_new_fmt, totalCashPrizes);
            totalPrizeCash.setText(prizeCash);

            // The page size and cursors are null, unlike the detail pages of 50. The callback
            // picks the three rows to show from the whole response.
            mLanravoApi.getLeaderboard(cashBoard.getId(), null, null, null, null, getPlayersWithUserCallback(cashHomePlayerList, cashBoard));

            // time left
            mCashTimeLeft = byId(homeCashLayout, R.id.skz_leaderboard_ends);
            // The cash card uses the separate mCashTimeLeft fields, so it ticks on its own
            // alongside the Z card.
            mCashTimeLeftUpdater = newTimeLeftUpdater(mCashTimeLeft, cashBoard);
            mCashTimeLeftUpdater.run();
        }

        if (zBoard != null) {
            Timber.d("Setting up Leaderboard Z Home...");
            float totalZPrizes = zBoard.getTotalPrizes();

            View homeZLayout = mInflater.inflate(R.layout.skz_leaderboard_home_z, homeContainer, false);
            homeContainer.addView(homeZLayout);

            // hide the prizes layout when there are no prizes
            RelativeLayout prizesLayout = byId(homeZLayout, R.id.prizes_info_layout);
            if (0 == totalZPrizes) {
                prizesLayout.setVisibility(View.GONE);
            }

            // Uses the same button id as the cash card. Each card is inflated on its own, so the
            // lookup finds only this card's button.
            Button  allLeadershipCash  = byId(homeZLayout, R.id.leader_home_all_ranking_cash);
            allLeadershipCash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    Timber.d("showLeaderboard(Z)");
                    showLeaderboard(zBoard);
                }
            });

            final ViewGroup zHomePlayerList = byId(homeZLayout, R.id.skz_leaders_home_container);

            TextView totalPrizeZ = byId(homeZLayout, R.id.leader_header_prize);
            String prizeZ = getString(R.string.skz_leader_winnings_z_fmt, totalZPrizes);
            totalPrizeZ.setText(prizeZ);

            mLanravoApi.getLeaderboard(zBoard.getId(), null, null, null, null, getPlayersWithUserCallback(zHomePlayerList, zBoard));

            // time left
            mTimeLeft = byId(homeZLayout, R.id.skz_leaderboard_ends);
            mTimeLeftUpdater = newTimeLeftUpdater(mTimeLeft, zBoard);
            mTimeLeftUpdater.run();
        }
    }

    /**
     * Adds a detail instance for the board over the inner content area, tagged LEAGUESDETAIL. It
     * hides the fragment tagged LEAGUES and goes on the back stack, so Back pops the detail and
     * shows the list again.
     */
    private void showLeaderboard(Leaderboard leaderboard) {
        Timber.i("Showing Leaderboard: %s", leaderboard);
        FragmentManager fm = HomeActivity.getHomeActivity().getSupportFragmentManager();
        LeaderboardFragment newFrag = LeaderboardFragment.newInstance(leaderboard);
        Fragment rootFrag = fm.findFragmentByTag("LEAGUES");
        fm.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_up, R.anim.none, 0, R.anim.slide_out_down)
            .add(R.id.inner_fragment_content, newFrag, "LEAGUESDETAIL")
            .hide(rootFrag).addToBackStack("LEAGUESDETAIL").commit();
    }

    /**
     * Shows the locked state: the board's total prize, styled by board type, and a message with
     * the games still needed.
     */
    private void showUnlock(final Leaderboard left, int gamesNeeded) {
        Timber.d("Showing Unlock Leaderboards..." + left);
        TextView unlockLeaderText  = byId(mRootView, R.id.skz_leaderboard_unlock);
        ImageView leagueType = byId(mRootView, R.id.skz_leaderboard_z_img);
        FontTextView totalPrize = byId(mRootView, R.id.skz_leaderboard_locked_total_prizes);
        FontTextView inPrizes = byId(mRootView, R.id.leaderboard_locked_title_in_prizes);
        FontTextView guaranteedPrizes = byId(mRootView, R.id.leaderboard_locked_title_guaranteed);

        // The league image may be absent from the layout, so each use of it is guarded.
        if(left.isCash() && leagueType != null) {
            leagueType.setVisibility(View.GONE);
        }
        // A cash total uses the cash format. A Z total also gets the Z gradient and large icon. A
        // zero total, or a board that is neither type, hides the prize area when the layout has
        // one.
        if (left.isCash() && left.getTotalPrizes() != 0) {
            totalPrize.setText(getString(R.string.skz_cash_bonus_format, left.getTotalPrizes()));
        } else if (left.isZ() && left.getTotalPrizes() !=0) {
            ImageView lockTrophy = byId(mRootView, R.id.skz_leaderboard_lock_trophy);
            totalPrize.setText(getString(R.string.skz_z_bonus_format, left.getTotalPrizes()));
            int gradientColors = R.array.z_gradient_colors;
            totalPrize.setGradient(gradientColors);
            inPrizes.setGradient(gradientColors);
            guaranteedPrizes.setGradient(gradientColors);
            if(leagueType != null) {
                leagueType.setImageResource(R.drawable.icon_zgames_large);
            }
        } else {
            LinearLayout totalPrizesArea = byId(mRootView, R.id.skz_leaderboard_locked_prizes_area);
            if (totalPrizesArea != null) {
                totalPrizesArea.setVisibility(View.GONE);
            }
        }

        LinearLayout unlockLayer = byId(mRootView, R.id.unlock_layer);
        String unlockStr1 = getString(R.string.skz_leaderboard_unlock_a, gamesNeeded);
        String unlockStr2 = Integer.toString(gamesNeeded);
        // Finds the digits of gamesNeeded in the formatted message. For example, gamesNeeded 5
        // makes unlockStr2 "5", so the spans cover start3 to start3 + 1.
        int start3 = unlockStr1.indexOf(unlockStr2);
        int end3 = unlockStr2.length();
        SpannableStringBuilder ssb1 = new SpannableStringBuilder(unlockStr1);
        // A relative size of 1.0 leaves the text size unchanged. Only the colour and bold spans
        // change how the count looks.
        RelativeSizeSpan spanSize = new RelativeSizeSpan(1.0f);
        ssb1.setSpan(spanSize, start3, start3+end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int gamesColor = getResources().getColor(R.color.balance_item_white);
        ssb1.setSpan(new ForegroundColorSpan(gamesColor), start3, start3+end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb1.setSpan(new StyleSpan(Typeface.BOLD), start3, start3+end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String unlockStr3 = getString(R.string.skz_leaderboard_unlock_b);
        // The extra 1 skips the space appended next. For example, a builder of length 20 gives
        // start4 = 21, which is exactly where unlockStr3 begins after " " is appended.
        int start4 = ssb1.length() + 1;
        int end4 = unlockStr3.length();
        ssb1.append(" ").append(unlockStr3);
        ssb1.setSpan(new StyleSpan(Typeface.BOLD), start4, start4+end4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlockLeaderText.setText(ssb1);
        unlockLayer.setVisibility(View.VISIBLE);
        unlockLeaderText.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
    }

    /**
     * The activity and fragment manager are captured when the callback is created, and the later
     * transactions run through them.
     */
    private Callback<Leaderboard[]> mLeaderboardsCallback() {

        final FragmentActivity cbContext = getActivity();
        final FragmentManager fm = getFragmentManager();

        return new Callback<Leaderboard[]>() {

            public void applyLeaderboards(Leaderboard[] leaderboards, Response raw) {
                // A response that arrives after the fragment is detached is ignored.
                if (isAdded()) {
                    Leaderboard zBoard = null;
                    Leaderboard cashBoard = null;
                    Leaderboard completedBoard = null;

                    // A STARTED cash or Z board becomes cashBoard or zBoard. A finished cash board
                    // always replaces completedBoard, but a finished Z board only fills an empty
                    // slot, so any finished cash board wins whatever the order.
                    for(Leaderboard leaderboard : leaderboards){
                        if(leaderboard.isCash()){
                            if("STARTED".equals(leaderboard.getState())){
                                cashBoard = leaderboard;
                            } else {
                                completedBoard = leaderboard;
                            }
                        } else if (leaderboard.isZ()){
                            if("STARTED".equals(leaderboard.getState())){
                                zBoard = leaderboard;
                            } else {
                                if(completedBoard == null){
                                    completedBoard = leaderboard;
                                }
                            }
                        }
                    }

                    // The spinner is hidden even when no board is running and nothing more is
                    // shown.
                    mLoading.setVisibility(View.GONE);

                    // The cash board is preferred. If the chosen board has zero total prizes,
                    // pastBoard falls back to zBoard when there is one.
                    mLeaderboard = (cashBoard != null) ? cashBoard : zBoard;
                    Leaderboard pastBoard = mLeaderboard;
                    if ((pastBoard != null) && (0 == pastBoard.getTotalPrizes()) && (zBoard != null)) {
                        pastBoard = zBoard;
                    }

                    if(mLeaderboard != null){

                        // The lock state comes from mLeaderboard, but the unlock screen shows
                        // pastBoard's prizes. return skips the home setup.
                        if(mLeaderboard.isLocked()) {
                            showUnlock(pastBoard, mLeaderboard.getGamesToUnlock());
                            return;
                        }
                        // Home is built, then the congrats screen shows once per completed board
                        // id. The seen flag is saved before the screen is added.
                        if (mHasSeen) {
                            setupHome(cashBoard, zBoard);
                            if (completedBoard != null) {
                                // check if we should show the congrats or end screen
                                LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(cbContext);
                                if (!userPrefs.hasSeenLeaderboardComplete(completedBoard.getId())) {
                                    userPrefs.setSeenLeaderboardComplete(completedBoard.getId());
                                    Fragment frag = LeaderboardCongratsFragment.newInstance(completedBoard);
                                    frag.setTargetFragment(LeaderboardFragment.this, 0);
                                    fm.beginTransaction().add(R.id.inner_fragment_content, frag).addToBackStack((String) null).commit();
                                }
                            }
                        } else {
                            // First visit: the seen flag is set in memory and in preferences, and
                            // the unlocked dialog shows instead of the home cards.
                            mHasSeen = true;
                            userPrefs.setSeenLeaderboards(true);
                            final LeaderboardsUnlockedFragment unlockedFragment
                                    = LeaderboardsUnlockedFragment.newInstance(pastBoard);
                            unlockedFragment.setTargetFragment(LeaderboardFragment.this, 0);
                            unlockedFragment.show(fm, "tutorial");
                        }
                    }
                }
            }

            @Override
            public void success(Leaderboard[] leaderboards, Response response) {
                applyLeaderboards(leaderboards, response);
            }

            @Override
            public void failure(RetrofitError error) {
                placeholderToast("Error retrieving leaderboards");
            }
        };
    }

    /**
     * Runs only while this fragment is the HomeActivity's current tab, and refetches every board
     * through the same leaderboards callback.
     */
    public void reloadHomeLeaderboard() {
        if(getActivity() != null && getActivity() instanceof HomeActivity &&
                ((HomeActivity) getActivity()).mCurrentFragmentTab == this ) {
            mLanravoApi.getLeaderboards(mLeaderboardsCallback());
        }
    }

    /**
     * Removes this fragment and reopens the leagues tab. A non-null board goes in as
     * ARG_LEADERBOARD so the new instance opens in detail mode, and null args give home mode.
     */
    public void reloadLeaderboard(final Leaderboard leaderboard) {
        if(getActivity() != null && getActivity() instanceof HomeActivity &&
                ((HomeActivity) getActivity()).mCurrentFragmentTab == this ) {
            Bundle leaderArgs = null;
            if(leaderboard != null) {
                leaderArgs = new Bundle();
                leaderArgs.putParcelable(ARG_LEADERBOARD, leaderboard);
            }
            HomeActivity act = (HomeActivity) getActivity();
            FragmentManager fm = act.getSupportFragmentManager();
            fm.beginTransaction().remove(this).commit();
            ReactHomeFragment.showTab(ReactHomeFragment.Tab.LEAGUES, leaderArgs, false);
        }
    }

    /**
     * Starts with a null view, so run() returns at once, and onResume can run both updaters before
     * any setup has built the real ones.
     */
    private Runnable mTimeLeftUpdater = newTimeLeftUpdater(null, null);
    private Runnable mCashTimeLeftUpdater = newTimeLeftUpdater(null, null);
    private TextView mCashTimeLeft;

    /**
     * Each runnable is bound to one view and one board. Each run writes "prefix suffix" to the
     * view and, in most ranges, reposts itself on that view.
     */
    private Runnable newTimeLeftUpdater(final TextView timeLeft, final Leaderboard board) {
        return new Runnable() {
        // Drops a leading preposition and the one character after it, taken to be the separating
        // space.
        private String stripPreposition(String interval) {

            String prep = getString(R.string.skz_leaderboard_ends_preposition);
            if (interval.startsWith(prep)) {
                interval = interval.substring(prep.length() + 1);
            }
            return interval;
        }

        public void run() {
            // A null view, or a fragment that is not visible, ends the chain with no repost until
            // onResume or setup runs it again.
            if (timeLeft == null || !isVisible()) {
                // we got removed from the UI, or we're no longer on top.  Go away!
                return;
            }

            long timeEnds = board.getEndsAt().getTime();
            // Milliseconds until the end. The value is negative once the board has ended.
            long timeTilEnd = timeEnds - System.currentTimeMillis();

            String prefix = getString(R.string.skz_leaderboard_ends);
            String suffix = DateUtils.getRelativeTimeSpanString(timeEnds).toString();

            // Ended: within the first minute it shows the ended-now text and ticks every 333 ms,
            // within the first hour every 10 s, and after that it stops reposting.
            if ( timeTilEnd < 0 ) {
                prefix = getString(R.string.skz_leaderboard_ended);
                if ( -timeTilEnd < 60000 ) { // we've just ended
                    suffix = getString(R.string.skz_leaderboard_ended_now);
                    timeLeft.postDelayed(this, 333);
                } else if ( -timeTilEnd < 3600000 ) {
                    timeLeft.postDelayed(this, 10000); // tick every 10 seconds within the first hour after ending
                }
            } else if ( timeTilEnd < 60000 ) { // we're ending in a minute
                if ( timeTilEnd < 1000) {
                    suffix = getString(R.string.skz_leaderboard_ending);
                } else {
                    suffix = DateUtils.getRelativeTimeSpanString(timeEnds, System.currentTimeMillis(), 1000).toString();
                }
                timeLeft.postDelayed(this, 100);

            } else if ( timeTilEnd < 3600000 ) { // we're ending in an hour
                timeLeft.postDelayed(this, 6000); // tick every 6 seconds when ending soon
            } else if ( timeTilEnd < 86400000 ) {
                long leftOverTime;

                leftOverTime = timeTilEnd % 3600000;
                if (leftOverTime > 60000) {//anything over one minute( to clean up seconds)
                    // The remainder is formatted as a span from time zero with minute resolution,
                    // then stripped of its preposition.
                    String minute = DateUtils.getRelativeTimeSpanString(leftOverTime, 0, 60000).toString();
                    minute = stripPreposition(minute);
                    suffix += ", " + minute;
                }
                timeLeft.postDelayed(this, 30000); // tick every 30 seconds when ending within a day
            } else { // ending in a day or more
                long leftOverTime;

                leftOverTime = timeTilEnd % 86400000;
                // True for any time from 1 day up to, but not including, 2 days. For example, 1
                // day 5 hours gives 86,400,000 and shows the one-day text, while 3 days gives
                // 259,200,000 and keeps the default span.
                if (timeTilEnd - leftOverTime == 86400000) {
                    suffix = getString(R.string.skz_leaderboard_ends_1_day);
                }

                // For example, 1 day 5 hours leaves 18,000,000 ms, which is over one hour, so the
                // hours are appended.
                if (leftOverTime > 3600000) {
                    String hour = DateUtils.getRelativeTimeSpanString(leftOverTime, 0, 3600000).toString();
                    hour = stripPreposition(hour);
                    suffix += ", " + hour;
                }
            }

            // snip off a silly preposition if it exists
            suffix = stripPreposition(suffix);
            String StringEnds = prefix + " " + suffix;

            timeLeft.setText(StringEnds);
            // Logs the current time in GMT at verbose level on every tick.
            long test = System.currentTimeMillis();
            Date ts = new Date(test);
            Timber.v("Now: %s", ts.toGMTString());
        }
        };
    }

    /**
     * Stops both time-left chains so nothing posts to the views while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mTimeLeft != null) {
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
        }
        if (mCashTimeLeft != null) {
            mCashTimeLeft.removeCallbacks(mCashTimeLeftUpdater);
        }
    }

    /**
     * Restarts both chains. The null-view initial updaters return at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTimeLeftUpdater.run();
        mCashTimeLeftUpdater.run();
    }

    /**
     * Saves the board, and when players exist, the player list and the first visible row.
     * onActivityCreated's restore branch reads these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(mLeaderboard != null) {
            outState.putParcelable(ARG_LEADERBOARD, mLeaderboard);
        }
        if (mPlayers.size() > 0) {
            outState.putParcelableArrayList(ARG_PLAYERS, mPlayers);
            int firstVisibleItem = mLayoutMgr.findFirstVisibleItemPosition();
            outState.putInt(ARG_LIST_POS, firstVisibleItem);
        }
    }

    /**
     * Dedupes with a LinkedHashSet, which keeps the first of any players equal by their equals and
     * hashCode. It then sorts by Player's natural order and trims lists over 100 entries by
     * direction.
     */
    private ArrayList<Leaderboard.Player> sortAndRemoveExtraPlayers(List<Leaderboard.Player> playerList, int direction) {
        // remove duplicates, then sort.
        Set<Leaderboard.Player> set = new LinkedHashSet<>();
        set.addAll(playerList);
        ArrayList<Leaderboard.Player> outList = new ArrayList<>();
        outList.addAll(set);
        Collections.sort(outList);

        // pare back #
        if (outList.size() > 100) {
            // LOAD_UP keeps the first 100. LOAD_DOWN drops the first 50, so 150 entries leave
            // indices 50 to 149 and 130 entries leave 80. LOAD_NONE does not trim.
            if (direction == LOAD_UP) {
                // keep the top 100
                outList = new ArrayList<>(outList.subList(0, 100));
            } else if (direction == LOAD_DOWN) {
                outList = new ArrayList<>(outList.subList(50, outList.size()));
            }
        }

        return outList;
    }
}
