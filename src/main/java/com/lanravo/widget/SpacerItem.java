/*
 * A list entry with no data of its own that reports the separator view type, so the stream adapter
 * can draw a spacer row for it. Writing it to a parcel stores nothing.
 */
package com.lanravo.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class SpacerItem implements AdapterItem {

    @Override
    public int getViewType() {
        return StreamAdapter.SEPARATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected SpacerItem(Parcel in) {
    }

    public SpacerItem() {
    }

    /**
     * Rebuilding from a parcel reads nothing, so each restored spacer is a new empty instance.
     */
    public static final Parcelable.Creator<SpacerItem> CREATOR = new Parcelable.Creator<SpacerItem>() {
        @Override
        public SpacerItem createFromParcel(Parcel in) {
            return new SpacerItem(in);
        }

        @Override
        public SpacerItem[] newArray(int size) {
            return new SpacerItem[size];
        }
    };
}
