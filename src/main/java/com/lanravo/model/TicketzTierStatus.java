/*
 * Carries help text and a list of tiers for Gson and for Parcel transfer. A presence byte written
 * before the list keeps a null list and an empty list distinct across a parcel. The elements are
 * written generically with writeList and read back with readList. Each tier stores its numbers as
 * boxed Integers written with writeValue, so nulls survive the round trip.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class TicketzTierStatus implements Parcelable {

    @Expose
    private String help_text;

    @Expose
    private List<Tiers> tiers;

    public String getHelpText() {
        return help_text;
    }

    public List<Tiers> getTiers() {
        return tiers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(help_text);
        // 0x00 marks a null list. 0x01 is followed by the list, so an empty list is written as
        // 0x01 plus zero elements and reads back as an empty ArrayList.
        if (tiers == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            // writeList passes each element through writeValue, which for a Parcelable Tiers
            // records its class name followed by its own writeToParcel output.
            dest.writeList(tiers);
        }
    }

    public static final Creator<TicketzTierStatus> CREATOR = new Creator<TicketzTierStatus>() {
        @Override
        public TicketzTierStatus createFromParcel(Parcel source) {
            return new TicketzTierStatus(source);
        }

        @Override
        public TicketzTierStatus[] newArray(int size) {
            return new TicketzTierStatus[size];
        }
    };

    public TicketzTierStatus() { }

    protected TicketzTierStatus(Parcel in) {
        this.help_text = in.readString();
        // Any byte other than 0x01 leaves tiers null. On 0x01 a new list is created first, because
        // readList fills an existing list.
        if (in.readByte() == 0x01) {
            tiers = new ArrayList<>();
            in.readList(tiers, Player.class.getClassLoader());
        } else {
            tiers = null;
        }
    }

    public static class Tiers implements Parcelable {

        @Expose
        private Integer id;

        @Expose
        private Integer multiplier;

        @Expose
        private String name;

        @Expose
        private Integer ticketz;

        @Expose
        private String image;

        public Integer getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public Integer getMultiplier() {
            return multiplier;
        }

        public String getName() {
            return name;
        }

        public Integer getTicketz() {
            return ticketz;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeValue tags each boxed Integer with its type, so a null id, multiplier or
            // ticketz comes back as null. The Parcel constructor reads the fields in this same
            // order.
            dest.writeValue(id);
            dest.writeValue(multiplier);
            dest.writeString(name);
            dest.writeValue(ticketz);
            dest.writeString(image);
        }

        public static final Creator<Tiers> CREATOR = new Creator<Tiers>() {
            @Override
            public Tiers createFromParcel(Parcel source) {
                return new Tiers(source);
            }

            @Override
            public Tiers[] newArray(int size) {
                return new Tiers[size];
            }
        };

        public Tiers() { }

        protected Tiers(Parcel in) {
            this.id = (Integer) in.readValue(Integer.class.getClassLoader());
            this.multiplier = (Integer) in.readValue(Integer.class.getClassLoader());
            this.name = in.readString();
            this.ticketz = (Integer) in.readValue(Integer.class.getClassLoader());
            this.image = in.readString();
        }
    }
}
