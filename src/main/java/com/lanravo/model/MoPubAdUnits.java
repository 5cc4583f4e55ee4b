/*
 * Holds an ad configuration made of a location, keywords and a list of ad units, each unit being a
 * type and unit string pair, and carries it between Android components as a Parcel. The outer
 * creator rebuilds the object by reading location, then keywords, then the typed list through the
 * nested class's creator, mirroring writeToParcel. Only the @Expose fields take part in Gson
 * mapping when Gson is built to require that annotation.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoPubAdUnits implements Parcelable {
    /**
     * Like startsAtDate, this field has no annotation and is not written to the parcel, so it is
     * null on any instance rebuilt by CREATOR.
     */
    private Date endsAtDate;
    @Expose
    private String keywords;
    @Expose
    private String location;
    @Expose
    private List<AdUnits> adUnits = new ArrayList<MoPubAdUnits.AdUnits>();
    private Date startsAtDate;

    public static class AdUnits implements Parcelable {
        public static final Parcelable.Creator<MoPubAdUnits.AdUnits> CREATOR;
        @Expose
        private String type;
        @Expose
        private String unit;

        static {
            CREATOR = new Parcelable.Creator<MoPubAdUnits.AdUnits>() {
                @Override
                public MoPubAdUnits.AdUnits[] newArray(int size) {
                    return new MoPubAdUnits.AdUnits[size];
                }

                @Override
                public MoPubAdUnits.AdUnits createFromParcel(Parcel in) {
                    MoPubAdUnits.AdUnits units = new MoPubAdUnits.AdUnits();
                    // Reads type before unit, the same order writeToParcel writes them; swapping
                    // either side would swap the two values.
                    units.type = in.readString();
                    units.unit = in.readString();
                    return units;
                }
            };
        }

        public AdUnits() {
        }

        public int describeContents() {
            return 0;
        }

        public String getType() {
            return this.type;
        }

        public String getUnit() {
            return this.unit;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.type);
            parcel.writeString(this.unit);
        }
    }

    public static final Parcelable.Creator<com.lanravo.model.MoPubAdUnits> CREATOR;

    static {
        CREATOR = new Parcelable.Creator<MoPubAdUnits>() {

            @Override
            public MoPubAdUnits[] newArray(int size) {
                return new MoPubAdUnits[size];
            }

            @Override
            public MoPubAdUnits createFromParcel(Parcel in) {
                MoPubAdUnits units = new MoPubAdUnits();
                units.location = in.readString();
                units.keywords = in.readString();
                // Runs after the two strings because writeToParcel writes location, keywords, then
                // the list; an empty list written there reads back as empty.
                in.readTypedList(units.adUnits, AdUnits.CREATOR);
                return units;
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<AdUnits> getAdUnits() {
        return this.adUnits;
    }

    public String getKeywords() {
        return this.keywords;
    }

    public String getLocation() {
        return this.location;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.location);
        parcel.writeString(this.keywords);
        parcel.writeTypedList(this.adUnits);
    }
}
