package com.lanravo.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list row whose view type is 20 and that carries one highlight string across parceling.
 */
public class BouncyArrowItem implements AdapterItem {

    public static final Parcelable.Creator<BouncyArrowItem> CREATOR = new Parcelable.Creator<BouncyArrowItem>() {
        @Override
        public BouncyArrowItem[] newArray(final int size) {
            return new BouncyArrowItem[size];
        }

        @Override
        public BouncyArrowItem createFromParcel(final Parcel source) {
            return new BouncyArrowItem(source);
        }
    };

    private String highlightText;

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public BouncyArrowItem(final Parcel source) {
        highlightText = source.readString();
    }

    public BouncyArrowItem(final String text) {
        highlightText = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getHighlightText() {
        return highlightText;
    }

    @Override
    public int getViewType() {
        return 20;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(highlightText);
    }
}
