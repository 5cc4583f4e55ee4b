/*
 * Displays Ticketz prizes as cards, either one card filling the row (Portrait) or two side by side
 * (Landscape). Each subclass wraps its card views in CardHolder objects. Its bind stores the
 * current prizes in fields and fills the cards through the shared static bind, which loads the
 * image with Picasso and sets the title and price. Click listeners are attached once in the
 * constructors and read those fields at tap time, so a recycled holder reports the prize it
 * currently shows.
 */
package com.lanravo.ticketz;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.model.TicketzPrize;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.ViewUtils;

/**
 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} for Ticketz prize items.
 */
public abstract class TicketzViewHolder extends RecyclerView.ViewHolder {

    protected final TicketzAdapter.OnTicketzPrizeClickListener mListener;

    public TicketzViewHolder(View itemView,
                             TicketzAdapter.OnTicketzPrizeClickListener listener) {
        super(itemView);

        mListener = listener;
    }

    /**
     * Fills one card from a prize, passing the Ticketz cost through ViewUtils.roundDown3SigFigs
     * before showing it as the price.
     */
    public static void bind(CardHolder holder, TicketzPrize prize) {
        // Load the prize image into the card
        Picasso.with(holder.image.getContext())
         .load(prize.getImageUrl())
         .into(holder.image);

        final String title = prize.getTitle();
        holder.title.setText(title);

        final String price = ViewUtils.roundDown3SigFigs(prize.getTicketzCost());
        holder.price.setText(price);
    }

    /**
     * Called by the adapter for each position; the item subtype must match the holder subtype, or
     * the cast inside throws ClassCastException.
     */
    public abstract void bind(TicketzItem item);

    public static class Landscape extends TicketzViewHolder {
        private final CardHolder mHolderL;
        private final CardHolder mHolderR;
        private TicketzPrize mPrizeL;
        private TicketzPrize mPrizeR;

        /**
         * Instantiates a {@link TicketzViewHolder.Landscape} showing two prizes side by side
         *
         * @param v The view represented by this holder
         */
        public Landscape(View v, TicketzAdapter.OnTicketzPrizeClickListener listener) {
            super(v, listener);
            View left = v.findViewById(R.id.skz_ticketz_prize_left);
            View right = v.findViewById(R.id.skz_ticketz_prize_right);

            mHolderL = new CardHolder(left);
            mHolderR = new CardHolder(right);

            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mListener) {
                        mListener.onTicketzPrizeClicked(mPrizeL);
                    }
                }
            });
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mPrizeR is null for a row whose right slot is empty, so such a tap is
                    // ignored.
                    if (null != mListener && null != mPrizeR) {
                        mListener.onTicketzPrizeClicked(mPrizeR);
                    }
                }
            });
        }

        @Override
        public void bind(TicketzItem item) {
            TicketzItem.Landscape landscape = (TicketzItem.Landscape) item;
            mPrizeL = landscape.prizeL;
            mPrizeR = landscape.prizeR;

            bind(mHolderL, mPrizeL);
            // Visibility is reset on every bind because a recycled holder may have hidden the
            // right card for an earlier row. INVISIBLE rather than GONE keeps the card's space in
            // the layout.
            if (null != mPrizeR) {
                mHolderR.root.setVisibility(View.VISIBLE);
                bind(mHolderR, mPrizeR);
            } else {
                mHolderR.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static class Portrait extends TicketzViewHolder {
        private final CardHolder mHolder;
        private TicketzPrize mPrize;

        /**
         * Instantiates a {@link TicketzViewHolder.Portrait} showing a single prize
         *
         * @param v The view represented by this holder
         */
        public Portrait(View v, TicketzAdapter.OnTicketzPrizeClickListener listener) {
            super(v, listener);
            this.mHolder = new CardHolder(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mListener) {
                        mListener.onTicketzPrizeClicked(mPrize);
                    }
                }
            });
        }

        @Override
        public void bind(TicketzItem item) {
            // The prize is stored first so the click listener reports the same prize this bind
            // shows.
            mPrize = ((TicketzItem.Portrait) item).prize;
            bind(mHolder, mPrize);
        }
    }

    /**
     * Holds the image, title and price views of one prize card, found once inside the given root
     * view.
     */
    public static class CardHolder {
        private final View root;
        private final ImageView image;
        private final AutoResizeTextView title;
        private final TextView price;

        public CardHolder(View v) {
            this.root = v;
            image = (ImageView) ViewUtils.byId(this.root, R.id.skz_ticketz_prize_image);
            title = (AutoResizeTextView) ViewUtils.byId(this.root, R.id.skz_ticketz_prize_title);
            // Sets the smallest size the auto-resizing title may shrink to when fitting long
            // titles.
            title.setMinTextSize(36.0F);
            price = (TextView) ViewUtils.byId(v, R.id.szk_ticketz_prize_price);
        }
    }
}
