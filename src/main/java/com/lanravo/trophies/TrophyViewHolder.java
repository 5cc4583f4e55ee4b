/*
 * Binds trophy rows for the current user's list. A Portrait holder fills one card and a Landscape
 * holder fills two, both through the static bind that loads images with Picasso and sets the
 * texts, progress bar and gift icon state. Title-length thresholds and title sizes live in static
 * fields shared by every holder. They are reloaded from resources when the first holder is built
 * or the orientation changes. A tap on a card's gift icon sends the trophy last bound to that card
 * to the listener supplied at construction.
 */
package com.lanravo.trophies;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.model.Trophy;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

/**
 * Base view holder for trophy cards
 */
public abstract class TrophyViewHolder extends RecyclerView.ViewHolder
{

    /**
     * For scaling the size of the text based on the length of the text
     */
    private static int mMediumLengthTitle, mLongLengthTitle;
    /**
     * For scaling the size of the text based on the length of the text
     */
    private static float mShortTitleSize, mMediumTitleSize, mLongTitleSize;
    /**
     * Orientation of the last created view, used to reload the sizes when it changes
     */
    private static boolean mLastViewPortrait;
    /**
     * Listener to be notified when a gift is clicked
     */
    protected final TrophyAdapter.OnTrophyClickListener mListener;

    public TrophyViewHolder(final View itemView, final TrophyAdapter.OnTrophyClickListener listener)
    {
        super(itemView);
        mListener = listener;
        boolean isViewPortrait = ViewUtils.isPortrait(itemView);
        // A zero threshold means the values were never loaded. The resources are also read again
        // when this holder's orientation differs from the last one built, because the integer and
        // dimension values can differ per orientation.
        if (mMediumLengthTitle == 0 || isViewPortrait != mLastViewPortrait)
        {
            final Resources resources = itemView.getResources();
            mMediumLengthTitle = resources.getInteger(R.integer.skz_trophy_title_length_med);
            mLongLengthTitle = resources.getInteger(R.integer.skz_trophy_title_length_long);
            mShortTitleSize = resources.getDimension(R.dimen.skz_trophy_title_short);
            mMediumTitleSize = resources.getDimension(R.dimen.skz_trophy_title_med);
            mLongTitleSize = resources.getDimension(R.dimen.skz_trophy_title_long);
        }
        // Recorded after the check so the next holder compares against this one.
        mLastViewPortrait = isViewPortrait;
    }

    /**
     * Static so both holder kinds reuse it for each card. Recycled cards keep the previous
     * trophy's state, so it resets the animation, scale, overlay and gift visibility on every
     * call.
     */
    public static void bind(final CardHolder holder, final Trophy model)
    {
        Picasso.with(holder.image.getContext()).load(model.getPictureUrl()).into(holder.image);

        final String name = model.getName();
        final String description = model.getDescription();

        // The size is picked from the name length. For example, with medium and long thresholds of
        // 12 and 20, a 15-character name takes the medium size and a 25-character name the long
        // size.
        float textSize = mShortTitleSize;
        if (name.length() > mLongLengthTitle)
        {
            textSize = mLongTitleSize;
        }
        else if (name.length() > mMediumLengthTitle)
        {
            textSize = mMediumTitleSize;
        }

        holder.name.setText(name);
        Timber.d("length=%d, textSize=%.1f, name='%s'", name.length(), textSize, name);
        holder.description.setText(description);
        Timber.d("length=%d, textSize=%.1f, description='%s'", description.length(), textSize, description);

        // The float cast avoids integer division: 3 of 4 gives 0.75 and a bar value of 75. A goal
        // of 0 produces NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        final float percentComplete = model.getProgress() / (float) model.getGoal();
        holder.progress.setProgress((int) (percentComplete * 100f));

        // A recycled card may still be pulsing from an awarded trophy. Cancelling stops the pulse,
        // and the scale reset undoes the frame it stopped on. The AnimatorSet is created on the
        // first bind and then kept on the card.
        if (holder.mAnimation != null)
        {
            holder.mAnimation.cancel();
            holder.imageGift.setScaleX(1.0f);
            holder.imageGift.setScaleY(1.0f);
        }
        else
        {
            holder.mAnimation = new AnimatorSet();
        }

        // Resetting these before the state branches lets each branch set only what differs.
        holder.imageOverlay.setVisibility(View.GONE);
        holder.imageGift.setVisibility(View.VISIBLE);
        // States are compared ignoring case. Any state other than AWARDED or CLAIMED falls to the
        // in-progress branch.
        if (model.getState().equalsIgnoreCase("AWARDED"))
        {
            holder.progressLabel.setText(R.string.skz_trophies_claim_prize);
            Picasso.with(holder.imageGift.getContext()).load(R.drawable.skz_trophy_gift_enable).into(holder.imageGift);

            //Pulse the gift icon while the prize can be claimed
            ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(holder.imageGift, "scaleX", 1.1f);
            scaleXAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimation.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(holder.imageGift, "scaleY", 1.1f);
            scaleYAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimation.setRepeatMode(ObjectAnimator.REVERSE);

            holder.mAnimation.playTogether(scaleXAnimation, scaleYAnimation);
            // Each pass lasts 500 ms and scales to 1.1 and back in REVERSE mode without end, until
            // the next bind of this card cancels it.
            holder.mAnimation.setDuration(500);
            holder.mAnimation.start();
        }
        else if (model.getState().equalsIgnoreCase("CLAIMED"))
        {
            Picasso.with(holder.imageGift.getContext()).load(R.drawable.skz_trophy_gift_disable).into(holder.imageGift);
            // Hidden with INVISIBLE so the card layout keeps its space. Each bind makes it
            // visible again before the state branches.
            holder.imageGift.setVisibility(View.INVISIBLE);

            holder.progressLabel.setText(R.string.skz_trophies_completed_progress);
        }
        else
        {
            Picasso.with(holder.imageGift.getContext()).load(R.drawable.skz_trophy_gift_disable).into(holder.imageGift);

            // Progress 3 with goal 10 shows "3/10", with the overlay drawn over the trophy image.
            holder.progressLabel.setText(model.getProgress().toString() + "/" + model.getGoal().toString());
            holder.imageOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each orientation subclass casts the item to its matching TrophyItem shape, stores the
     * trophies for the click handlers and binds each card.
     */
    public abstract void bind(TrophyItem model);

    /**
     * Holds the ui for a single trophy card
     */
    public static class CardHolder
    {

        /**
         * Kept so Landscape can hide the whole right card.
         */
        private final View root;
        private final ImageView image;
        private final ImageView imageOverlay;
        private final ImageView imageGift;
        private final FontTextView description;
        private final FontTextView name;
        private final ProgressBar progress;
        private final FontTextView progressLabel;
        /**
         * Created on the first bind and reused for this card on later binds.
         */
        private AnimatorSet mAnimation;

        public CardHolder(final View itemView)
        {
            root = itemView;
            image = ViewUtils.byId(itemView, R.id.skz_trophy_image);
            imageOverlay = ViewUtils.byId(itemView, R.id.skz_trophy_image_overlay);
            imageGift = ViewUtils.byId(itemView, R.id.skz_trophy_gift_image);
            description = ViewUtils.byId(itemView, R.id.skz_trophy_description);
            name = ViewUtils.byId(itemView, R.id.skz_trophy_name);
            progress = ViewUtils.byId(itemView, R.id.skz_trophy_progressbar);
            progressLabel = ViewUtils.byId(itemView, R.id.skz_trophy_progress_label);
        }
    }

    /**
     * Holds the ui for two trophy cards
     */
    public static class Landscape extends TrophyViewHolder
    {

        /**
         * Holders for the two trophy cards
         */
        private final CardHolder mHolderL, mHolderR;
        /**
         * Replaced on every bind, so each click handler reports the trophy currently shown on its
         * card.
         */
        private Trophy mTrophyL;
        private Trophy mTrophyR;

        public Landscape(final View itemView, final TrophyAdapter.OnTrophyClickListener listener)
        {
            super(itemView, listener);

            final View left = itemView.findViewById(R.id.skz_trophy_item_left);
            final View right = itemView.findViewById(R.id.skz_trophy_item_right);
            mHolderL = new CardHolder(left);
            mHolderR = new CardHolder(right);

            mHolderL.imageGift.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null)
                    {
                        mListener.onTrophyClaim(mTrophyL);
                    }
                }
            });
            mHolderR.imageGift.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The right trophy is null for an odd last row, and this check keeps null from
                    // reaching the listener.
                    if (mListener != null && mTrophyR != null)
                    {
                        mListener.onTrophyClaim(mTrophyR);
                    }
                }
            });
        }

        @Override
        public void bind(TrophyItem model)
        {
            TrophyItem.Landscape m = (TrophyItem.Landscape) model;
            mTrophyL = m.trophyL;
            mTrophyR = m.trophyR;
            bind(mHolderL, mTrophyL);
            if (mTrophyR != null)
            {
                mHolderR.root.setVisibility(View.VISIBLE);
                bind(mHolderR, mTrophyR);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the right card's space in the row layout.
                mHolderR.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holds the ui for a single trophy card
     */
    public static class Portrait extends TrophyViewHolder
    {

        /**
         * Holder for the trophy card
         */
        private final CardHolder mHolder;
        /**
         * Set by bind and read by the gift click handler.
         */
        private Trophy mTrophy;

        public Portrait(final View itemView, final TrophyAdapter.OnTrophyClickListener listener)
        {
            super(itemView, listener);
            mHolder = new CardHolder(itemView);
            mHolder.imageGift.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The adapter passes its listener, which the current-user constructors receive
                    // from callers and which can be null, hence the check.
                    if (mListener != null)
                    {
                        mListener.onTrophyClaim(mTrophy);
                    }
                }
            });
        }

        @Override
        public void bind(TrophyItem model)
        {
            TrophyItem.Portrait m = (TrophyItem.Portrait) model;
            mTrophy = m.trophy;
            bind(mHolder, mTrophy);
        }
    }
}
