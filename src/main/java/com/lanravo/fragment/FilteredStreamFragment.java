/*
 * Shows a full-screen list of matches of one MatchType, read from the local database. newInstance
 * stores the type in the arguments. onCreateView reads it to set the title, and onActivityCreated
 * starts loader 0 with the same bundle, so MatchStreamLoader queries the Match rows and their
 * Player rows off the main thread. Each finished load replaces the RecyclerView's adapter with a
 * new FilteredStreamAdapter, whose view holders call back into this fragment to open leaderboards,
 * replays, tournaments or a match. Deleting a match restarts the loader and posts a
 * UserUpdateEvent.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.stream.CancelledViewHolder;
import com.lanravo.stream.CompleteViewHolder;
import com.lanravo.stream.MatchStreamItem;
import com.lanravo.stream.MatchStreamItemViewHolder;
import com.lanravo.stream.MatchType;
import com.lanravo.stream.PendingViewHolder;
import com.lanravo.stream.YourTurnViewHolder;
import com.lanravo.util.BusProvider;
import com.lanravo.util.MatchJoinController;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FilteredStreamFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<ArrayList<AdapterItem>>,
        CompleteViewHolder.StreamButtonsListener, YourTurnViewHolder.CustomLeaderboardListener,
        StreamAdapter.MatchListener, StreamAdapter.ReplayListener
{
    /**
     * Raw AsyncTaskLoader whose loadInBackground returns an ArrayList of AdapterItem, matching the
     * fragment's LoaderCallbacks type.
     */
    private static class MatchStreamLoader extends AsyncTaskLoader
    {
        private LanravoDBHelper dbHelper;
        private MatchType matchType;

        public MatchStreamLoader(Context context, MatchType type)
        {
            super(context);
            this.dbHelper = LanravoDBHelper.getInstance(context);
            this.matchType = type;
        }

        @Override
        protected void onStartLoading()
        {
            // Forces a load on every start and keeps no cached result, so each start of the loader
            // queries the database again.
            forceLoad();
        }

        @Override
        public Object loadInBackground()
        {
            // Runs on the loader's worker thread, so the database reads in queryMatches stay off
            // the main thread.
            return queryMatches();
        }

        @Override
        public void forceLoad()
        {
            super.forceLoad();
        }

        public ArrayList<AdapterItem> queryMatches()
        {
            ArrayList<AdapterItem> matchItems = new ArrayList<>();
            io.database.QueryBuilder queryBuilder = dbHelper.query(Match.class);
            switch (matchType)
            {
                case COMPLETED:
                    // The COMPLETED list also includes CANCELED matches. A type not listed in this
                    // switch adds no where clause.
                    queryBuilder.where("category = ?", "COMPLETED")
                            .whereOr("category = ?", "CANCELED");
                    break;

                case YOUR_TURN:
                    queryBuilder.where("category = ?", "YOUR_TURN");
                    break;

                case PENDING:
                    queryBuilder.where("category = ?", "PENDING");
                    break;
            }

            addMatchItems(matchItems, queryBuilder, matchType);
            return matchItems;
        }

        public void addMatchItems(ArrayList<AdapterItem> items, io.database.QueryBuilder queryBuilder, MatchType matchType)
        {
            List matches = queryBuilder.toList();

            // Reverse the order for display
            Collections.reverse(matches);

            Iterator listIterator = matches.listIterator();
            while (listIterator.hasNext())
            {
                Match match = (Match) listIterator.next();

                // Issues one Player query per match, keyed by the match id, so the number of
                // queries grows with the list length.
                List<Player> players = dbHelper.query(Player.class).where("matchRemoteId = ?", match.getId()).toList();
                match.setPlayers(players);
                // Only the final item is flagged true. For three matches the flags are false,
                // false, true, because hasNext is checked after next has consumed the current
                // match.
                items.add(new MatchStreamItem(match, matchType, !listIterator.hasNext()));
            }
        }
    }

    /**
     * Each of the three constructors mirrors a StreamAdapter constructor (restored state, empty,
     * or preloaded items) and stores the same four listeners that the view holders receive.
     */
    private static class FilteredStreamAdapter extends StreamAdapter
    {
        public FilteredStreamAdapter(Bundle savedInstanceState, MatchListener matchListener,
                                     ReplayListener replayListener, CompleteViewHolder.StreamButtonsListener streamButtonsListener,
                                     YourTurnViewHolder.CustomLeaderboardListener leaderboardListener)
        {
            super(savedInstanceState);
            this.matchListener = matchListener;
            this.replayListener = replayListener;
            this.streamButtonsListener = streamButtonsListener;
            this.leaderboardListener = leaderboardListener;
        }

        public FilteredStreamAdapter(MatchListener matchListener, ReplayListener replayListener,
                                     CompleteViewHolder.StreamButtonsListener streamButtonsListener,
                                     YourTurnViewHolder.CustomLeaderboardListener leaderboardListener)
        {
            super();
            this.matchListener = matchListener;
            this.replayListener = replayListener;
            this.streamButtonsListener = streamButtonsListener;
            this.leaderboardListener = leaderboardListener;
        }

        public FilteredStreamAdapter(ArrayList<AdapterItem> items, MatchListener matchListener,
                                     ReplayListener replayListener,
                                     CompleteViewHolder.StreamButtonsListener streamButtonsListener,
                                     YourTurnViewHolder.CustomLeaderboardListener leaderboardListener)
        {
            super(items);
            this.matchListener = matchListener;
            this.replayListener = replayListener;
            this.streamButtonsListener = streamButtonsListener;
            this.leaderboardListener = leaderboardListener;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return buildViewHolder(parent, viewType);
        }

        public ViewHolder buildViewHolder(ViewGroup parent, int viewType)
        {
            MatchStreamItemViewHolder vh = null;
            // View type 4 builds a YourTurnViewHolder on the rematch layout, 2 builds a
            // CompleteViewHolder, 1 builds a PendingViewHolder and 3 builds a CancelledViewHolder.
            // Each one overrides setBackground as a no-op.
            switch (viewType)
            {
                case 4:
                    vh = new YourTurnViewHolder(inflate(parent, R.layout.stream_match_rematch), matchListener,
                            leaderboardListener)
                    {
                        @Override
                        public void setBackground(boolean bg)
                        {
                            // No background for this one
                        }
                    };
                    break;

                case 2:
                    vh = new CompleteViewHolder(inflate(parent,
                            R.layout.stream_match_completed), matchListener,
                            replayListener, streamButtonsListener, leaderboardListener)
                    {
                        @Override
                        public void setBackground(boolean bg)
                        {
                            // No background for this one
                        }
                    };
                    break;

                case 1:
                    vh = new PendingViewHolder(inflate(parent,
                            R.layout.stream_match_pending), streamButtonsListener)
                    {
                        @Override
                        public void setBackground(boolean bg)
                        {
                            // No background for this one
                        }
                    };
                    break;

                case 3:
                    vh = new CancelledViewHolder(inflate(parent, R.layout.stream_match_cancelled))
                    {
                        @Override
                        public void setBackground(boolean bg)
                        {
                            // No background for this one
                        }
                    };
                    break;
            }

            // Any other view type falls through the switch and returns null.
            return vh;
        }

        MatchListener matchListener;
        ReplayListener replayListener;

        YourTurnViewHolder.CustomLeaderboardListener leaderboardListener;
        CompleteViewHolder.StreamButtonsListener streamButtonsListener;
    }

    public FilteredStreamFragment()
    {

    }

    /**
     * The type goes into the arguments under "type", the key that both onCreateView and
     * onCreateLoader read back.
     */
    public static FilteredStreamFragment newInstance(MatchType type)
    {
        FilteredStreamFragment fragment = new FilteredStreamFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Passes the arguments bundle as the loader args, which is how onCreateLoader learns the
        // match type. Loader id 0 is reused by restartLoader in deleteAndRefreshMatches.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_match_stream_filtered, container, false);
        ImageView image = byId(view, R.id.skz_stream_filtered_bg);
        // fit() scales the drawable to the image view's measured size.
        Picasso.with(getActivity())
                .load(R.drawable.bg_app)
                .fit()
                .into(image);

        TextView title = byId(view, R.id.title);

        MatchType type = getArguments().getParcelable("type");
        switch (type)
        {
            case COMPLETED:
                title.setText(R.string.skz_complete);
                break;
            case YOUR_TURN:
                title.setText(R.string.skz_your_turn);
                break;
            case PENDING:
                title.setText(R.string.skz_pending);
                break;
        }

        // The close button pops this fragment off the back stack.
        byIdWithClick(view, R.id.close, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismissSelf();
            }
        });

        setRecyclerView(byId(view, R.id.match_stream));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        // With saved state, the adapter is built from that bundle so the list can show before the
        // loader delivers. Otherwise it starts empty.
        if (savedInstanceState != null)
        {
            setAdapter(new FilteredStreamAdapter(savedInstanceState, this, this, this, this));
        }
        else
        {
            setAdapter(new FilteredStreamAdapter(this, this, this, this));
        }

        return view;
    }

    public void dismissSelf()
    {
        if (getActivity() != null)
        {
            // Pops the top back-stack entry synchronously. It does nothing once the fragment has
            // lost its activity.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void showTournamentsList(Match match) {
        // Switches the home screen to the PLAY tab first, then closes this list.
        ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.PLAY, null, true);
        dismissSelf();
    }

    @Override
    public void showLeaderboards(Match match)
    {
        if (getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), EventScoreboardActivity.class);
            // Both the leaderboard and replay screens receive the match under the "plow_match"
            // extra. The replay screen also gets plow_type SHOW_REPLAY.
            intent.putExtra("plow_match", match);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void showReplays(Match match)
    {
        if (getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), PLOWActivity.class);
            intent.putExtra("plow_match", match);
            intent.putExtra("plow_type", PLOWActivity.SHOW_REPLAY);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void launchMatch(Match match)
    {
        // Matches are started only when the host is a HomeActivity, because MatchJoinController
        // needs one; in any other host the tap does nothing.
        if (getActivity() != null && getActivity() instanceof HomeActivity)
        {
            MatchJoinController.startMatch(null, match, (HomeActivity) getActivity());
        }
    }

    @Override
    public void launchReplay(Match item)
    {
        // Returns to the home root before pushing the replay fragment, so the replay opens from
        // home rather than on top of this list.
        if (getActivity() != null && getActivity() instanceof HomeActivity)
        {
            ((HomeActivity) getActivity()).navigateHome();
            ((HomeActivity) getActivity()).navigateTo(WatchReplayFragment.newInstance(item));
        }
    }

    @Override
    public void deleteAndRefreshMatches(String matchId)
    {
        ApiClient client = ApiClient.getInstance(getActivity());
        client.deleteMatch(matchId);
        // Passes a null callback, so this method gets no result from the update.
        client.updateUserMatches(null);

        // Restart the loader to refresh the UI
        getLoaderManager().restartLoader(0, getArguments(), this);
        // Bus subscribers are told that user data changed after the delete.
        BusProvider.getInstance().post(new UserUpdateEvent());
    }

    @Override
    public Loader<ArrayList<AdapterItem>> onCreateLoader(int i, Bundle bundle)
    {
        // Reads the type from the bundle passed to initLoader or restartLoader, which is always
        // this fragment's arguments.
        MatchType type = bundle.getParcelable("type");
        return new MatchStreamLoader(getActivity(), type);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AdapterItem>> arrayListLoader, ArrayList<AdapterItem> items)
    {
        // Each load builds a new adapter rather than updating the old one.
        setAdapter(new FilteredStreamAdapter(items, this, this, this, this));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AdapterItem>> arrayListLoader)
    {
        // On reset the list is emptied, so no view holds items from the discarded loader.
        setAdapter(new FilteredStreamAdapter(this, this, this, this));
    }

}
