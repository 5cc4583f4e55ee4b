package com.lanravo.leaderboard;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanravo.model.Leaderboard;
import com.lanravo.widget.AdapterItem;

/**
 * A leaderboard row: it builds the holder for its own layout and names the players it shows
 * (null for a row without players, such as a divider).
 */
public interface LeaderboardAdapterItem extends AdapterItem {
    /**
     * Creates the holder for this row's layout. The leaderboard is passed in for the holder's use.
     */
    LeaderboardViewHolder getViewHolder(LayoutInflater inflater, ViewGroup parent, Leaderboard leaderboard);

    Leaderboard.Player[] getPlayers();
}
