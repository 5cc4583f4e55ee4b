/*
 * Holds one key and value string pair, filled by Gson through the @Expose fields or rebuilt from a
 * Parcel, where key is written and read before value.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class SettingCell implements Parcelable {
    @Expose
    private String key;
    @Expose
    private String value;

    /**
     * Must read key before value to match writeToParcel; swapping either side would swap the pair.
     */
    protected SettingCell(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<SettingCell> CREATOR = new Creator<SettingCell>() {
        @Override
        public SettingCell createFromParcel(Parcel in) {
            return new SettingCell(in);
        }

        @Override
        public SettingCell[] newArray(int size) {
            return new SettingCell[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }
}
