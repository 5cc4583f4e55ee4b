/*
 * Turns a list of adapter items into RecyclerView rows of shoutouts and dividers.
 * onCreateViewHolder inflates the shared shoutout layout for owned or unowned shoutouts, or the
 * divider layout for any other type. For a shoutout row it switches on the matching set of views
 * once. onBindViewHolder then hands the item at that position to the holder's bind, and shoutout
 * holders receive the listener given at construction.
 */
package com.lanravo.shoutout;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.widget.AbstractStateSavingAdapter;
import com.lanravo.widget.AdapterItem;

import java.util.Collection;

public class ShoutoutAdapter
        extends AbstractStateSavingAdapter<AdapterItem, ShoutoutViewHolder> {

    /**
     * View type ids returned by the items' getViewType and switched on in onCreateViewHolder: 5
     * and 6 pick the owned and unowned shoutout rows, and 100 picks the divider.
     */
    public static final int COLLECTED_SHOUTOUT_ITEM_TYPE = 5;
    public static final int UNCOLLECTED_SHOUTOUT_ITEM_TYPE = 6;
    public static final int DIVIDER = 100;

    private final ShoutoutListener mListener;

    private final LayoutInflater mInflater;

    public ShoutoutAdapter(Context context, Bundle savedInstanceState, ShoutoutListener listener) {
        super(savedInstanceState);
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    public ShoutoutAdapter(Context context, Collection<? extends AdapterItem> shoutouts, ShoutoutListener listener) {
        super(shoutouts);
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    private View inflateItem(int resId, ViewGroup parent) {
        return mInflater.inflate(resId, parent, false);
    }

    @Override
    public ShoutoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ShoutoutViewHolder vh;
        // Visibility is set here rather than in bind because RecyclerView only reuses a holder for
        // rows of the same view type, and an item's type already encodes whether its shoutout is
        // owned.
        switch (viewType) {
            case COLLECTED_SHOUTOUT_ITEM_TYPE:
                View collected = inflateItem(R.layout.shoutout_item, parent);
                vh = new ShoutoutViewHolder(collected, mListener);
                vh.setCollectedViewsToVisible();
                break;
            case UNCOLLECTED_SHOUTOUT_ITEM_TYPE:
                View uncollected = inflateItem(R.layout.shoutout_item, parent);
                vh = new ShoutoutViewHolder(uncollected, mListener);
                vh.setUncollectedViewsToVisible();
                break;
            // Unknown view types fall through to the divider layout instead of throwing.
            case DIVIDER:
            default:
                View divider = inflateItem(R.layout.leaderboard_divider, parent);
                vh = ShoutoutDividerItem.getViewHolder(divider);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ShoutoutViewHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    // region ViewHolders

    public static abstract class ShoutoutListViewHolder extends RecyclerView.ViewHolder {

        public ShoutoutListViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(AdapterItem data);
    }

    // endregion
}
