/*
 * Holds the views of one shoutout row and fills them from a ShoutoutItem. The adapter calls one of
 * the two visibility setters once after construction, according to view type. bind then sets the
 * text, and sets the price only for unowned shoutouts. Clicks on the row report the last bound
 * shoutout to the listener.
 */
package com.lanravo.shoutout;

import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.model.Shoutout;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.FontTextView;

public class ShoutoutViewHolder extends ShoutoutAdapter.ShoutoutListViewHolder {

    /**
     * Set by bind and read by the click handler, so a click before the first bind passes null.
     */
    private Shoutout mShoutout;

    private ImageView mBlimp;
    private ImageView mLock;
    private FontTextView mShoutoutText;
    private ImageView mZIcon;
    private FontTextView mShoutoutCost;

    public ShoutoutViewHolder(View itemView, final ShoutoutListener listener) {
        super(itemView);
        mBlimp = ViewUtils.byId(itemView, R.id.skz_shoutout_blimp);
        mLock = ViewUtils.byId(itemView, R.id.skz_shoutout_lock);
        mShoutoutText = ViewUtils.byId(itemView, R.id.skz_shoutout_text);
        mZIcon = ViewUtils.byId(itemView, R.id.skz_shoutout_z_icon);
        mShoutoutCost = ViewUtils.byId(itemView, R.id.skz_shoutout_cost);
        if (listener != null) {
            ViewUtils.byId(itemView, R.id.skz_shoutout_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShoutoutClicked(mShoutout);
                }
            });
        }
    }

    @Override
    public void bind(AdapterItem data) {
        mShoutout = ((ShoutoutItem) data).shoutout;
        mShoutoutText.setText(mShoutout.getText());
        // Owned rows are created without making the cost view visible, so the price is only set
        // for unowned ones.
        if (!mShoutout.isOwned()) {
            mShoutoutCost.setText(mShoutout.getPrice().toString());
        }
    }

    public void setCollectedViewsToVisible() {
        mBlimp.setVisibility(View.VISIBLE);
    }

    public void setUncollectedViewsToVisible() {
        mLock.setVisibility(View.VISIBLE);
        mZIcon.setVisibility(View.VISIBLE);
        mShoutoutCost.setVisibility(View.VISIBLE);
    }
}
