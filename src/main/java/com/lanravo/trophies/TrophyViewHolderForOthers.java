/*
 * Binds read-only trophy rows for another user's list. As in TrophyViewHolder, Portrait and
 * Landscape holders fill one or two cards. Each card here shows only the image, name, description
 * and an earned marker, with no progress, gift icon or click handling. The earned flags come from
 * the TrophyItem fields set by the adapter's other-user constructor. The base constructor still
 * runs, so building these holders also refreshes the shared title-size cache.
 */
package com.lanravo.trophies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

/**
 * Holds the ui for trophy cards of another user
 */
public abstract class TrophyViewHolderForOthers extends TrophyViewHolder
{

    /**
     * Passes a null listener, since these cards register no click handlers.
     */
    public TrophyViewHolderForOthers(final View itemView)
    {
        super(itemView, null);
    }

    /**
     * The earned group switches between VISIBLE and INVISIBLE, so unearned and earned cards keep
     * the same layout space.
     */
    public static void bind(final CardHolderForOthers holder, final Trophy model, final boolean isEarned)
    {
        Picasso.with(holder.image.getContext()).load(model.getPictureUrl()).into(holder.image);

        final String name = model.getName();
        final String description = model.getDescription();

        holder.name.setText(name);
        holder.description.setText(description);
        holder.imageOverlay.setVisibility(View.GONE);
        if(isEarned)
        {
            holder.earnedGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.earnedGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-declared abstract so each orientation subclass must supply its own binding.
     */
    public abstract void bind(final TrophyItem model);

    /**
     * Holds the ui for a single trophy card
     */
    public static class CardHolderForOthers
    {

        /**
         * Lets Landscape hide the right card when the row has no second trophy.
         */
        private final View root;
        private final ImageView image;
        private final ImageView imageOverlay;
        private final FontTextView description;
        private final FontTextView name;
        private final ViewGroup earnedGroup;

        public CardHolderForOthers(final View itemView)
        {
            root = itemView;
            image = ViewUtils.byId(itemView, R.id.skz_trophy_image);
            imageOverlay = ViewUtils.byId(itemView, R.id.skz_trophy_image_overlay);
            description = ViewUtils.byId(itemView, R.id.skz_trophy_description);
            name = ViewUtils.byId(itemView, R.id.skz_trophy_name);
            // The marker group shown only for earned trophies.
            earnedGroup = ViewUtils.byId(itemView, R.id.common_trophy_group);
        }
    }

    /**
     * Holds the ui for two trophy cards
     */
    public static class Landscape extends TrophyViewHolderForOthers
    {

        /**
         * Holders for the two trophy cards
         */
        private final CardHolderForOthers mHolderL, mHolderR;
        private Trophy mTrophyL;
        private Trophy mTrophyR;

        public Landscape(final View itemView)
        {
            super(itemView);

            final View left = itemView.findViewById(R.id.skz_trophy_item_left);
            final View right = itemView.findViewById(R.id.skz_trophy_item_right);
            mHolderL = new CardHolderForOthers(left);
            mHolderR = new CardHolderForOthers(right);
        }

        @Override
        public void bind(TrophyItem model)
        {
            TrophyItem.Landscape m = (TrophyItem.Landscape) model;
            mTrophyL = m.trophyL;
            mTrophyR = m.trophyR;
            // Both flags are false for rows built without earned data.
            boolean isEarnedL = ((TrophyItem.Landscape) model).isLeftTrophyEarned;
            boolean isEarnedR = ((TrophyItem.Landscape) model).isRightTrophyEarned;
            bind(mHolderL, mTrophyL, isEarnedL);
            if (mTrophyR != null)
            {
                mHolderR.root.setVisibility(View.VISIBLE);
                bind(mHolderR, mTrophyR, isEarnedR);
            }
            else
            {
                // INVISIBLE keeps the right card's space for the odd last row.
                mHolderR.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holds the ui for a single trophy card
     */
    public static class Portrait extends TrophyViewHolderForOthers
    {

        /**
         * Holder for the trophy card
         */
        private CardHolderForOthers mHolder;
        private Trophy mTrophy;

        public Portrait(final View itemView)
        {
            super(itemView);
            mHolder = new CardHolderForOthers(itemView);
        }

        @Override
        public void bind(TrophyItem model)
        {
            TrophyItem.Portrait m = (TrophyItem.Portrait) model;
            mTrophy = m.trophy;
            // False unless the adapter's other-user constructor found this trophy's position in
            // the earned set.
            boolean isEarned = ((TrophyItem.Portrait) model).isEarned;
            bind(mHolder, mTrophy, isEarned);
        }
    }
}
