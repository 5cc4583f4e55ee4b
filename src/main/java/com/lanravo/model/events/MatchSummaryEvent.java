package com.lanravo.model.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;

import java.util.ArrayList;
import java.util.List;

/**
 * Otto event with the welcome-back summary (MatchManager.fetchSummary): the user's winnings over
 * the completed matches not seen yet, and those matches. An empty event (matches null) reports a
 * failed refresh.
 */
public class MatchSummaryEvent implements Parcelable {

    /**
     * Totals over the matches in the list. For an empty (failed) event they stay 0.
     */
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
    public List<Match> matches;

    /**
     * Leaves matches null, which is the failed-refresh form.
     */
    public MatchSummaryEvent() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: cash, Z, Ticketz, the list flag,
     * then the list.
     */
    protected MatchSummaryEvent(Parcel in) {
        totalCash = in.readDouble();
        totalZ = in.readInt();
        totalTicketz = in.readInt();
        // A leading 1 byte means a list follows, so null stays distinct from empty.
        if (in.readByte() == 0x01) {
            // The list is filled into a fresh list, so an empty one comes back empty, not null.
            matches = new ArrayList<>();
            in.readTypedList(matches, Match.CREATOR);
        } else {
            matches = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(totalCash);
        dest.writeInt(totalZ);
        dest.writeInt(totalTicketz);
        // This flag byte is what the Parcel constructor checks before reading a list.
        if (matches == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeTypedList(matches);
        }
    }

    public static final Parcelable.Creator<MatchSummaryEvent> CREATOR = new Parcelable.Creator<MatchSummaryEvent>() {
        @Override
        public MatchSummaryEvent createFromParcel(Parcel in) {
            return new MatchSummaryEvent(in);
        }

        @Override
        public MatchSummaryEvent[] newArray(int size) {
            return new MatchSummaryEvent[size];
        }
    };
}
