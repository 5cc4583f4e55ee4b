package com.lanravo.widget;

import android.os.Parcelable;

/**
 * A row of a RecyclerView adapter. Items are Parcelable so AbstractStateSavingAdapter can keep
 * them in the saved state; the view type picks the view holder and must be distinct per kind.
 */
public interface AdapterItem extends Parcelable {

    /**
     * Used as RecyclerView's view type: two kinds sharing a value would share a view holder.
     */
    int getViewType();
}
