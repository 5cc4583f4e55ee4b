/*
 * Describes a prize with a ticketz cost, a cash value and display strings such as title,
 * description, image link and details link. It is filled from Gson-exposed fields, read through
 * getters only, and carried between components as a Parcelable whose CREATOR reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class TicketzPrize implements Parcelable {

    @Expose
    private String id;

    /**
     * Kept as a long, so the parcel carries it with writeLong and readLong, and the %,d pattern in
     * toString accepts it.
     */
    @Expose
    private long ticketz_cost;

    @Expose
    private float cash_value;

    @Expose
    private String type;

    @Expose
    private String title;

    @Expose
    private String subtitle;

    @Expose
    private String description;

    @Expose
    private String image_url;

    @Expose
    private String details_url;

    @Expose
    private String banner;

    public String getId() {
        return id;
    }

    public long getTicketzCost() {
        return ticketz_cost;
    }

    public float getCashValue() {
        return cash_value;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getDetailsUrl() {
        return details_url;
    }

    public String getBanner() {
        return banner;
    }

    @Override
    public String toString() {
        // Prints id, type, title and cost with locale-specific digit grouping and a trailing
        // space. For example, id p1, type gift, title Hat and cost 12500 give "[p1:gift] Hat -
        // 12,500 " in an English locale, and null strings print as null.
        return String.format("[%s:%s] %s - %,d ", id, type, title, ticketz_cost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null, which writeString supports. The long and the float go second and
        // third, and CREATOR must keep this order.
        dest.writeString(id);
        dest.writeLong(ticketz_cost);
        dest.writeFloat(cash_value);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeString(image_url);
        dest.writeString(details_url);
        dest.writeString(banner);
    }

    public static final Creator<TicketzPrize> CREATOR = new Creator<TicketzPrize>() {
        @Override
        public TicketzPrize createFromParcel(Parcel source) {
            TicketzPrize ticketz = new TicketzPrize();
            ticketz.id = source.readString();
            ticketz.ticketz_cost = source.readLong();
            ticketz.cash_value = source.readFloat();
            ticketz.type = source.readString();
            ticketz.title = source.readString();
            ticketz.subtitle = source.readString();
            ticketz.description = source.readString();
            ticketz.image_url = source.readString();
            ticketz.details_url = source.readString();
            ticketz.banner = source.readString();
            return ticketz;
        }

        @Override
        public TicketzPrize[] newArray(int size) {
            return new TicketzPrize[size];
        }
    };
}
