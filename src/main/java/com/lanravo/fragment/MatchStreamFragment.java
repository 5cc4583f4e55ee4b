/*
 * Builds the home match stream, a RecyclerView whose items come from local database rows grouped
 * into your-turn, completed and pending sections. refresh asks ApiClient to update the user's
 * matches and posts a UserUpdateEvent. When a MatchesLoadedEvent reaches this fragment on
 * SingletonBus, loader 0 reruns and onLoadFinished swaps in a new MatchStreamAdapter; the fragment
 * is registered on that bus only between onResume and onPause. The fragment implements the
 * adapter's listener interfaces, so taps on stream rows come back here and are routed to
 * HomeActivity, other activities or fragment transactions.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.SingletonBus;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.stream.CancelledViewHolder;
import com.lanravo.stream.CompleteViewHolder;
import com.lanravo.stream.HeaderStreamItem;
import com.lanravo.stream.HeaderStreamItemViewHolder;
import com.lanravo.stream.MatchStreamItem;
import com.lanravo.stream.MatchType;
import com.lanravo.stream.PendingViewHolder;
import com.lanravo.stream.TicketzProgressItem;
import com.lanravo.stream.TicketzProgressViewHolder;
import com.lanravo.stream.YourTurnViewHolder;
import com.lanravo.util.BusProvider;
import com.lanravo.util.MatchJoinController;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.SpacerItem;
import com.lanravo.widget.StreamAdapter;
import io.database.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MatchStreamFragment extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<AdapterItem>>,
        SwipeRefreshLayout.OnRefreshListener, CompleteViewHolder.StreamButtonsListener,
        YourTurnViewHolder.CustomLeaderboardListener,
        StreamAdapter.MatchListener,
        StreamAdapter.MoreListener,
        StreamAdapter.ReplayListener {

    // UI Components
    private SwipeRefreshLayout refreshLayout;
    // API Client
    private ApiClient mAPIClient;

    /**
     * Deletes the given match through the API and refreshes the stream.
     *
     * @param matchId The ID of the match to delete.
     */
    @Override
    public void deleteAndRefreshMatches(String matchId) {
        // Nothing is removed locally; the stream is rebuilt from the database once the refresh's
        // MatchesLoadedEvent restarts the loader.
        mAPIClient.deleteMatch(matchId);
        refresh();
    }

    @Override
    public void launchMatch(Match match) {
        Activity activity = getActivity();
        // Does nothing under any host other than HomeActivity, which MatchJoinController needs.
        if (activity != null && activity instanceof HomeActivity) {
            MatchJoinController.startMatch(null, match, (HomeActivity) activity);
        }
    }

    @Override
    public void launchMore(MatchType type) {
        Activity activity = getActivity();
        if (activity != null
                && activity instanceof HomeActivity
                && ((HomeActivity) activity).mCurrentFragmentTab == this) {
            showList(type);
        }
    }

    @Override
    public void launchReplay(Match match) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) activity ;
            // Returns HomeActivity to its home state before pushing the replay fragment on top.
            home.navigateHome();
            home.navigateTo(WatchReplayFragment.newInstance(match));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the one onMatcheUpdated restarts.
        getLoaderManager().initLoader(0, null, this);
        // Also starts a network update whose completion event reloads the list. mAPIClient is
        // already set because onCreateView runs before this callback.
        refresh();
    }

    @Override
    public Loader<ArrayList<AdapterItem>> onCreateLoader(int id, Bundle bundle) {
        return new MatchStreamLoader(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        View v = inflater.inflate(R.layout.fragment_match_stream, container, false);
        setRecyclerView(byId(v, R.id.match_stream));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout = byId(v, R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        mAPIClient = ApiClient.getInstance(getActivity());

        // With a saved state, the previous items show at once; otherwise the list starts empty
        // until the loader delivers.
        if (savedInstanceState != null) {
            setAdapter(new MatchStreamAdapter(savedInstanceState, this, this, this, this, this));
        } else {
            setAdapter(new MatchStreamAdapter(this, this, this, this, this));
        }
        return v;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AdapterItem>> arrayListLoader, ArrayList<AdapterItem> adapterItems) {
        // Each finished load replaces the adapter outright instead of updating the existing one,
        // so every row is rebound.
        setAdapter(new MatchStreamAdapter(adapterItems, this, this, this, this, this));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AdapterItem>> arrayListLoader) {
        // Drops the loader's data by showing an adapter built without items.
        setAdapter(new MatchStreamAdapter(this, this, this, this, this));
    }

    @Subscribe
    public void onMatcheUpdated(MatchesLoadedEvent event) {
        // Restarting discards the previous load and queries the database again, picking up the
        // newly stored matches.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SingletonBus.INSTANCE.unregister(this);
        // While unregistered, MatchesLoadedEvents are not delivered here; onResume registers again
        // and clears the paused flag.
        SingletonBus.INSTANCE.setPaused(true);
    }

    @Override
    public void onRefresh() {
        // The list reloads on the MatchesLoadedEvent the refresh posts; restarting it here too
        // could leave the loader stuck without data (the stream then stopped updating).
        refresh();
        // Hides the spinner after a fixed 3 seconds, whether or not the reload has arrived. The
        // Handler posts on the thread that called onRefresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);
    }

    public void refresh() {
        // Passes null to updateUserMatches and posts a UserUpdateEvent on the BusProvider bus;
        // neither step touches the list directly.
        mAPIClient.updateUserMatches(null);
        BusProvider.getInstance().post(new UserUpdateEvent());
    }

    @Override
    public void showLeaderboards(Match match) {
        Activity activity = getActivity();

        if ( activity != null) {
            Intent intent = new Intent(activity, EventScoreboardActivity.class);
            // The match goes in under the plow_match key, the same key showReplays uses.
            intent.putExtra("plow_match", match);
            activity.startActivity(intent);
        }
    }

    public void showList(MatchType matchType) {
        Fragment fragment = FilteredStreamFragment.newInstance(matchType);
        // Uses the static HomeActivity accessor rather than getActivity, and takes the fragment
        // tagged stream as the one to hide.
        FragmentManager fm = HomeActivity.getHomeActivity().getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("stream");

        // Animations are set before add so they apply to it: slide in up on entry, slide out down
        // when popped, and none for the other two slots.
        FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(R.anim.slide_in_up,
                R.anim.none,
                0,
                R.anim.slide_out_down).
                add(R.id.inner_fragment_content, fragment, "LIST");
        // Hiding instead of removing keeps the stream fragment and its state. The LIST back-stack
        // entry lets Back undo both the add and the hide.
        ft.hide(home);
        ft.
                addToBackStack("LIST").
                commit();
    }

    /**
     * Opens the given match in a {@link PLOWActivity} to replay it.
     *
     * @param match The match to replay.
     */
    @Override
    public void showReplays(Match match) {
        Activity activity = getActivity();

        if ( activity != null) {
            Intent intent = new Intent(activity, PLOWActivity.class);
            intent.putExtra("plow_match", match);
            // The plow_type extra tells PLOWActivity to show a replay, and the match itself goes
            // under plow_match.
            intent.putExtra("plow_type", PLOWActivity.SHOW_REPLAY);
            activity.startActivity(intent);
        }
    }

    @Override
    public void showTournamentsList(Match match) {
        // Ignores the match and switches the React home to its PLAY tab.
        ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.PLAY, null, true);
    }

    /**
     * Being static, it holds no reference to the fragment; it reads the database in
     * loadInBackground, off the main thread.
     */
    private static class MatchStreamLoader extends AsyncTaskLoader<ArrayList<AdapterItem>> {

        private LanravoDBHelper dbHelper;

        public MatchStreamLoader(Context context) {
            super(context);
            dbHelper = LanravoDBHelper.getInstance(context);
        }

        // Adds a header, at most two of the newest matches and a spacer for the given query
        public void appendMatchItems(final ArrayList<AdapterItem> items,
                                     int headerTitle,
                                     int headerIcon,
                                     QueryBuilder query,
                                     MatchType type) {
            // Raw list; each element is cast to Match in the loop below.
            List matches = query.toList();

            // Reversed in place so the query's last rows come first, and subList then keeps the
            // first two.
            Collections.reverse(matches);

            if (matches.size() >= 2) {
                matches = matches.subList(0, 2);
            }

            // The total comes from a second query, and the header gets the total minus the matches
            // shown. Five matching rows give 2 shown and 3 in the header, and a single row gives
            // 0.
            long count = query.count();
            if (matches.size() > 0) {
                items.add(new HeaderStreamItem(headerTitle, headerIcon, (int) (count - matches.size()), type));
            }

            for (Iterator it = matches.listIterator(); it.hasNext(); ) {
                Match current = (Match) it.next();
                // Each shown match gets its players from a separate query keyed by its id, so
                // there is one extra query per match.
                current.setPlayers(
                        dbHelper.query(Player.class)
                                .where("matchRemoteId = ?", current.getId())
                                .toList()
                );
                // True for the second match, or for a lone one, marking the section's last item.
                boolean isLast = !it.hasNext();
                items.add(new MatchStreamItem(current, type, isLast));
            }
            // A section with no matches adds neither header nor spacer, so it is absent from the
            // stream.
            if (matches.size() > 0) {
                items.add(new SpacerItem());
            }
        }

        @Override
        public ArrayList<AdapterItem> loadInBackground() {
            return loadMatchItems();
        }

        @Override
        protected void onStartLoading() {
            // Forces a load on every start and keeps no cached result, so each start rereads the
            // database.
            forceLoad();
        }

        public ArrayList<AdapterItem> loadMatchItems() {
            ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();

            QueryBuilder pendingMatches =
                    dbHelper.query(Match.class)
                            .where("category = ?", "PENDING");

            QueryBuilder yourTurnMatches =
                    dbHelper.query(Match.class)
                            .where("category = ?", "YOUR_TURN");

            // Completed and canceled matches share one section through the whereOr clause.
            QueryBuilder completedMatches =
                    dbHelper.query(Match.class)
                            .where("category = ?", "COMPLETED")
                            .whereOr("category = ?", "CANCELED");

            // Fixed top rows, present even with no matches at all: a spacer, the ticketz progress
            // row and another spacer.
            items.add(new SpacerItem());
            items.add(new TicketzProgressItem());
            items.add(new SpacerItem());

            // Section order in the stream is your turn, then completed, then pending.
            appendMatchItems(items, R.string.skz_your_turn, R.drawable.ic_streamtype_challenger,
                    yourTurnMatches, MatchType.YOUR_TURN);

            appendMatchItems(items, R.string.skz_complete, R.drawable.ic_streamtype_complete,
                    completedMatches, MatchType.COMPLETED);

            appendMatchItems(items, R.string.skz_pending, R.drawable.ic_streamtype_progress,
                    pendingMatches, MatchType.PENDING);

            return items;
        }

    }

    /**
     * Non-static, so its click handler can use the fragment's getFragmentManager. The five
     * listener fields are the callbacks handed to the view holders it creates.
     */
    private class MatchStreamAdapter extends StreamAdapter {
        StreamAdapter.MatchListener matchListener;
        StreamAdapter.ReplayListener replayListener;
        StreamAdapter.MoreListener moreListener;
        CompleteViewHolder.StreamButtonsListener streamButtonsListener;
        YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener;

        public MatchStreamAdapter(ArrayList<AdapterItem> adapterItems,
                                  StreamAdapter.MatchListener matchListener,
                                  StreamAdapter.ReplayListener replayListener,
                                  StreamAdapter.MoreListener moreListener,
                                  CompleteViewHolder.StreamButtonsListener streamButtonsListener,
                                  YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
            super(adapterItems);
            this.matchListener = matchListener;
            this.replayListener = replayListener;
            this.moreListener = moreListener;
            this.streamButtonsListener = streamButtonsListener;
            this.customLeaderboardListener = customLeaderboardListener;
        }

        public MatchStreamAdapter(Bundle savedState,
                                  StreamAdapter.MatchListener matchListener,
                                  StreamAdapter.ReplayListener replayListener,
                                  StreamAdapter.MoreListener moreListener,
                                  CompleteViewHolder.StreamButtonsListener streamButtonsListener,
                                  YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
            super(savedState);
            this.matchListener = matchListener;
            this.replayListener = replayListener;
            this.moreListener = moreListener;
            this.streamButtonsListener = streamButtonsListener;
            this.customLeaderboardListener = customLeaderboardListener;
        }

        public MatchStreamAdapter(StreamAdapter.MatchListener matchListener,
                                  StreamAdapter.ReplayListener replayListener,
                                  StreamAdapter.MoreListener moreListener,
                                  CompleteViewHolder.StreamButtonsListener streamButtonsListener,
                                  YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
            // Relies on StreamAdapter's no-argument constructor, passing neither items nor saved
            // state.
            this.matchListener = matchListener;
            this.replayListener = replayListener;
            this.moreListener = moreListener;
            this.streamButtonsListener = streamButtonsListener;
            this.customLeaderboardListener = customLeaderboardListener;
        }

        private ViewHolder createTicketzProgressViewHolder(ViewGroup parent) {
            final View view = inflate(parent, R.layout.layout_ticketz_progress);
            // The whole progress row is clickable.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TicketzHomeFragment fragment = new TicketzHomeFragment();
                    // Replaces the contents container with TicketzHomeFragment tagged ticketz and
                    // adds the change to the back stack, so Back returns to the stream.
                    getFragmentManager().beginTransaction().replace(R.id.contents_container, fragment, "ticketz").
                            setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right).
                            addToBackStack((String) null).
                            commit();
                }
            });
            return new TicketzProgressViewHolder(view);
        }

        public ViewHolder createStreamViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder = null;
            // View type codes: 100 spacer, 0 section header, 1 pending, 2 completed, 3 cancelled,
            // 4 your turn, 1000 ticketz progress; any other code returns null. Pending holders get
            // only the buttons listener, and cancelled holders get no listener.
            switch (viewType) {

                case 100:
                    viewHolder = new StreamAdapter.ViewHolder(inflate(parent, R.layout.spacer));
                    break;

                case 0:
                    viewHolder = new HeaderStreamItemViewHolder(inflate(parent, R.layout.stream_header), moreListener);
                    break;

                case 1:
                    viewHolder = new PendingViewHolder(inflate(parent, R.layout.stream_match_pending), streamButtonsListener);
                    break;

                case 2:
                    viewHolder = new CompleteViewHolder(inflate(parent, R.layout.stream_match_completed), matchListener, replayListener, streamButtonsListener, customLeaderboardListener);
                    break;

                case 3:
                    viewHolder = new CancelledViewHolder(inflate(parent, R.layout.stream_match_cancelled));
                    break;

                case 4:
                    viewHolder = new YourTurnViewHolder(inflate(parent, R.layout.stream_match_rematch), matchListener, customLeaderboardListener);
                    break;

                case 1000:
                    viewHolder = createTicketzProgressViewHolder(parent);
                    break;

            }
            return viewHolder;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStreamViewHolder(parent, viewType);
        }
    }
}
