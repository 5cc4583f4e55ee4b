/*
 * Feeds a leaderboard list of player rows separated by dividers, and keeps a map from each
 * player's user id to the list position holding that player. The constructor and setItems fill the
 * shared item list and rebuild the map, which getPositionOfPlayer reads. Binding passes each item
 * the current user's id, a cash or Z winnings format and the leaderboard's prizes.
 */
package com.lanravo.leaderboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LeaderboardAdapter extends AbstractStateSavingAdapter<LeaderboardAdapterItem, LeaderboardViewHolder> {

    public static final int ONE_PLAYER = 1;
    public static final int DIVIDER = 999;
    private final HashMap<String, Integer> playerIndex = new HashMap<>();
    private final Leaderboard leaderboard;
    private final String userId;
    private final int winningsFormatResource;
    private final LayoutInflater inflater;

    public LeaderboardAdapter(Context context, Leaderboard leaderboard, List<Leaderboard.Player> items) {
        this.leaderboard = leaderboard;
        final LanravoUserPreferences preferences = LanravoUserPreferences.instance(context);
        // userId is null when no user is stored; it is still passed to every bind call.
        this.userId = preferences.getUser() != null ? preferences.getUser().getId() : null;
        this.winningsFormatResource = this.leaderboard.isCash() ? R.string.skz_leader_winnings_cash_fmt : R.string.skz_leader_winnings_z_fmt;

        inflater = LayoutInflater.from(context);
        // An empty player list leaves the adapter with no items at all, not even the top and
        // bottom dividers.
        if (items.size() != 0) {
            mItems.addAll(getItems(items));
            updateIndex();
        }
    }

    /**
     * Puts a top divider first, a middle divider between players and a bottom divider last, e.g.
     * three players give TOP, P1, MIDDLE, P2, MIDDLE, P3, BOTTOM.
     */
    public static ArrayList<LeaderboardAdapterItem> getItems(List<Leaderboard.Player> items) {
        ArrayList<LeaderboardAdapterItem> itemList = new ArrayList<>();
        itemList.add(new DividerItem().setType(DividerItem.Position.TOP));
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) itemList.add(new DividerItem().setType(DividerItem.Position.MIDDLE));
            itemList.add(new SinglePlayerItem()
                    .setPlayer(items.get(i)));
        }
        itemList.add(new DividerItem().setType(DividerItem.Position.BOTTOM));
        return itemList;
    }

    private View inflateItem(int layout, ViewGroup parent) {
        return inflater.inflate(layout, parent, false);
    }

    private void updateIndex() {
        playerIndex.clear();
        for (int i = 0; i < mItems.size(); i++) {
            Leaderboard.Player[] players = mItems.get(i).getPlayers();
            if (players != null) {
                for (Leaderboard.Player player : players) {
                    // Positions count dividers too, so the first player is at 1; a user id seen
                    // twice keeps the later position.
                    playerIndex.put(player.getUserId(), i);
                }
            }
        }
    }

    public int getPositionOfPlayer(Leaderboard.Player player) {
        Integer position = playerIndex.get(player.getUserId());
        // Returns -1 when the player's user id is not in the list.
        return position == null ? -1 : position;
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        holder.bind(mItems.get(position), userId, winningsFormatResource, leaderboard.getPrizes());
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LeaderboardViewHolder holder;
        switch (viewType) {
            case ONE_PLAYER:
                holder = SinglePlayerItem.getViewHolder(leaderboard, inflateItem(R.layout.leaderboard_item_single, parent));
                break;
            // Every view type other than ONE_PLAYER, including each divider's
            // DIVIDER-plus-drawable type, gets a divider holder.
            default:
                holder = DividerItem.getViewHolder(inflateItem(R.layout.leaderboard_divider, parent));
                break;
        }
        return holder;
    }

    public void setItems(ArrayList<LeaderboardAdapterItem> items) {
        mItems.clear();
        mItems.addAll(items);
        // The index must be rebuilt after every change to mItems, or getPositionOfPlayer returns
        // stale positions.
        updateIndex();
    }

}
