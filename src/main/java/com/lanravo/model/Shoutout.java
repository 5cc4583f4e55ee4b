/*
 * Models a shoutout with id, text, price and owned and active flags, exposed to Gson and passed
 * between Android components as a Parcelable. Two factories build instances that carry only flags.
 * The private Parcel constructor reads fields back in the same order writeToParcel writes them.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Shoutout implements Parcelable {

    @Expose
    private String id;

    @Expose
    private String text;

    @Expose
    private Integer price;

    @Expose
    private Boolean owned;

    @Expose
    private Boolean active;


    /**
     * Sets both owned and active to true, leaving id, text and price null.
     */
    public static Shoutout createBuyShoutOut() {
        Shoutout shoutout = new Shoutout();
        shoutout.owned = true;
        shoutout.active = true;
        return shoutout;
    }

    /**
     * Sets only active; owned stays null, not false.
     */
    public static Shoutout createActivateShoutOut() {
        Shoutout shoutout = new Shoutout();
        shoutout.active = true;
        return shoutout;
    }

    public Shoutout() {
    }

    /**
     * readValue is used for the boxed fields so that a null written by writeValue comes back as
     * null. The read order must stay id, text, price, owned, active.
     */
    private Shoutout(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
        this.price = (Integer) in.readValue(Integer.class.getClassLoader());
        this.owned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.active = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeValue(price);
        dest.writeValue(owned);
        dest.writeValue(active);
    }

    public static final Creator<Shoutout> CREATOR = new Creator<Shoutout>() {
        @Override
        public Shoutout createFromParcel(Parcel source) {
            return new Shoutout(source);
        }

        @Override
        public Shoutout[] newArray(int size) {
            return new Shoutout[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Integer getPrice() {
        return price;
    }

    public Boolean isOwned() {
        return owned;
    }

    public Boolean isActive() {
        return active;
    }
}
