package com.lanravo.model.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;

/**
 * Otto event with the result of a score submission (MatchManager.submit): the match as the server
 * returned it, or null when the submission failed.
 */
public class MatchEvent implements Parcelable {

    /**
     * Null marks a failed submission, and null survives a Parcel round trip.
     */
    public Match match;

    /**
     * Leaves match null, which is the failure form of the event.
     */
    public MatchEvent() {
    }

    public MatchEvent(Match match) {
        this.match = match;
    }

    protected MatchEvent(Parcel in) {
        // Match's class loader is passed so the parcelled class can be found when it is read back.
        match = in.readParcelable(Match.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(match, flags);
    }

    public static final Parcelable.Creator<MatchEvent> CREATOR = new Parcelable.Creator<MatchEvent>() {
        @Override
        public MatchEvent createFromParcel(Parcel in) {
            return new MatchEvent(in);
        }

        @Override
        public MatchEvent[] newArray(int size) {
            return new MatchEvent[size];
        }
    };
}
