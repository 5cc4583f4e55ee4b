/*
 * Marks a divider row in the shoutout list and supplies its view holder. It carries no data, so
 * parceling writes nothing and reading builds a fresh instance.
 */
package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.widget.AdapterItem;

public class ShoutoutDividerItem implements AdapterItem {

    public static final Parcelable.Creator<ShoutoutDividerItem> CREATOR = new Parcelable.Creator<ShoutoutDividerItem>() {
        @Override
        public ShoutoutDividerItem createFromParcel(Parcel in) {
            return new ShoutoutDividerItem();
        }

        @Override
        public ShoutoutDividerItem[] newArray(int size) {
            return new ShoutoutDividerItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int getViewType() {
        return ShoutoutAdapter.DIVIDER;
    }

    /**
     * Builds a holder with a null listener, so no click handler is attached. bind ignores its data
     * and sets the divider drawable, which requires the divider layout's root view to be an
     * ImageView.
     */
    public static ShoutoutViewHolder getViewHolder(final View view) {
        return new ShoutoutViewHolder(view, null) {
            @Override
            public void bind(AdapterItem data) {
                ((ImageView) itemView).setImageResource(R.drawable.divider_rank_list_middle);
            }
        };
    }
}
