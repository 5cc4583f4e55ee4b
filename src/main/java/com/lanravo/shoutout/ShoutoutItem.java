/*
 * Wraps one Shoutout as a list item that can be parceled and that picks its row type from
 * ownership.
 */
package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

public class ShoutoutItem implements AdapterItem {

    public static final Parcelable.Creator<ShoutoutItem> CREATOR = new Parcelable.Creator<ShoutoutItem>() {
        @Override
        public ShoutoutItem createFromParcel(Parcel in) {
            return new ShoutoutItem(in);
        }

        @Override
        public ShoutoutItem[] newArray(int size) {
            return new ShoutoutItem[size];
        }
    };

    public final Shoutout shoutout;

    private ShoutoutItem(Parcel in) {
        // Reads back the single value written by writeToParcel, using Shoutout's class loader so
        // the stored object can be rebuilt.
        shoutout = (Shoutout) in.readValue(Shoutout.class.getClassLoader());
    }

    public ShoutoutItem(Shoutout item) {
        shoutout = item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(shoutout);
    }

    @Override
    public int getViewType() {
        // Owned shoutouts map to 5 (the collected row) and all others to 6 (the locked row with a
        // price).
        return shoutout.isOwned() ?
                ShoutoutAdapter.COLLECTED_SHOUTOUT_ITEM_TYPE :
                ShoutoutAdapter.UNCOLLECTED_SHOUTOUT_ITEM_TYPE;
    }
}
