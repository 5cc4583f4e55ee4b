/*
 * Holds the reply to an entry purchase: its id, the user id, the ticket offer and how many entries
 * remain, filled by Gson through the @Expose fields and passed between components as a Parcel.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class PurchaseEntriesResponse implements Parcelable {
    @Expose
    private int entriesRemaining;
    @Expose
    private String id;
    @Expose
    private int liveEventTicketOffer;
    @Expose
    private String userId;

    public static final Creator<PurchaseEntriesResponse> CREATOR = new Creator<PurchaseEntriesResponse>() {
        @Override
        public PurchaseEntriesResponse createFromParcel(Parcel in) {
            return new PurchaseEntriesResponse(in);
        }

        @Override
        public PurchaseEntriesResponse[] newArray(int size) {
            return new PurchaseEntriesResponse[size];
        }
    };

    /**
     * Reads id, entriesRemaining, userId, then liveEventTicketOffer, which differs from
     * declaration order; writeToParcel uses the same sequence and both must change together.
     */
    protected PurchaseEntriesResponse(Parcel in) {
        id = in.readString();
        entriesRemaining = in.readInt();
        userId = in.readString();
        liveEventTicketOffer = in.readInt();
    }

    /**
     * Leaves the ints at 0 and the strings null until a deserializer fills them.
     */
    public PurchaseEntriesResponse() {

    }

    public int getEntriesRemaining() {
        return entriesRemaining;
    }

    public String getId() {
        return id;
    }

    public int getLiveEventTicketOffer() {
        return liveEventTicketOffer;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(entriesRemaining);
        dest.writeString(userId);
        dest.writeInt(liveEventTicketOffer);
    }
}
