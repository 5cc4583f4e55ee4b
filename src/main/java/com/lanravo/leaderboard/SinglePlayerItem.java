/*
 * A leaderboard adapter item that holds exactly one player, inflates the single-player row, and
 * supplies a holder that forwards binding and layout preparation to a player holder. Its view type
 * is 1, and it is written to and read back from a Parcel as that one player.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

/**
 * Leaderboard 1 player LeaderboardAdapterItem implementation
 */
public class SinglePlayerItem implements LeaderboardAdapterItem {

    /**
     * Always a one-element array once setPlayer has run.
     */
    private Leaderboard.Player[] players;

    /*
     Return a ViewHolder implementation to manage this item
     */
    public static LeaderboardViewHolder getViewHolder(final Leaderboard leaderboard, View itemView) {

        // Anonymous subclass whose init(), run from the base constructor, creates the player
        // holder on the same itemView using the leaderboard's type.
        return new LeaderboardViewHolder(itemView) {

            private LeaderboardPlayerHolder playerHolder;

            @Override
            public void init() {
                playerHolder = new LeaderboardPlayerHolder(itemView, leaderboard.getType());
            }

            @Override
            public void bind(LeaderboardAdapterItem item, String userId, int cashPrize, List<Leaderboard.Prize> prizes) {
                // The item is cast to SinglePlayerItem, so this holder must only be bound with
                // items of that class.
                Leaderboard.Player player = ((SinglePlayerItem)item).players[0];
                // The row is highlighted when the player's id equals the current user's id.
                boolean highlightPlayer = player.getUserId().equals(userId);
                playerHolder.bindPlayer(player, highlightPlayer, cashPrize, prizes);
            }

            @Override
            public void prepForHome() {
                playerHolder.prepForHome();
            }

            @Override
            public void prepForCustom() {playerHolder.prepForCustom();}
        };
    }

    @Override
    public int getViewType() {
        // Distinguishes this item's view type from those of other LeaderboardAdapterItem types in
        // the adapter.
        return 1;
    }

    @Override
    public LeaderboardViewHolder getViewHolder(LayoutInflater inflater, ViewGroup parent, Leaderboard leaderboard) {
        View itemView = inflater.inflate(R.layout.leaderboard_item_single, parent, false);
        return getViewHolder(leaderboard, itemView);
    }

    @Override
    public Leaderboard.Player[] getPlayers() {
        return players;
    }

    /**
     * Replaces any earlier player and returns this so creation can be chained.
     */
    public SinglePlayerItem setPlayer(Leaderboard.Player player) {
        players = new Leaderboard.Player[1];
        players[0] = player;
        return this;
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the single player is written; createFromParcel reads it back with the Player class
        // loader and wraps it with setPlayer.
        dest.writeParcelable(players[0], 0);
    }

    public static final Parcelable.Creator<SinglePlayerItem> CREATOR = new Parcelable.Creator<SinglePlayerItem>() {
        @Override
        public SinglePlayerItem createFromParcel(Parcel in) {
            return readPlayerItem(in);
        }

        @Override
        public SinglePlayerItem[] newArray(int size) {
            return newItemArray(size);
        }

        public SinglePlayerItem readPlayerItem(Parcel in) {
            Leaderboard.Player p = in.readParcelable(Leaderboard.Player.class.getClassLoader());
            return new SinglePlayerItem().setPlayer(p);
        }

        public SinglePlayerItem[] newItemArray(int size) {
            return new SinglePlayerItem[size];
        }
    };
    //endregion
}
