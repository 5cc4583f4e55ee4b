package com.lanravo.leaderboard;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

/**
 * Fills a prize place no player holds yet: an "OPEN" row at the given place, with no player or
 * user id (empty, so no player popup opens), no picture or flag and no winnings. It keeps its own
 * class through a Parcel, so a restored list still tells it apart from real players.
 */
public class PlaceholderPlayer extends Leaderboard.Player {

    private final String mName;

    public PlaceholderPlayer(Context context, int place) {
        this(context.getString(R.string.skz_leaderboard_open_place), place);
    }

    private PlaceholderPlayer(String name, int place) {
        mName = name;
        // The place is kept in the parent Player; the name is kept here.
        setPlace(place);
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the name and the place are written. Every other Player field is left at its default
        // when restored.
        dest.writeString(mName);
        dest.writeInt(getPlace());
    }

    public static final Parcelable.Creator<PlaceholderPlayer> CREATOR = new Parcelable.Creator<PlaceholderPlayer>() {
        @Override
        public PlaceholderPlayer createFromParcel(Parcel in) {
            // Read in the order writeToParcel wrote them: the name, then the place.
            String name = in.readString();
            return new PlaceholderPlayer(name, in.readInt());
        }

        @Override
        public PlaceholderPlayer[] newArray(int size) {
            return new PlaceholderPlayer[size];
        }
    };
}
