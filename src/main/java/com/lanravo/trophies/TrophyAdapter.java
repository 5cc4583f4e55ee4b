/*
 * Turns an array of Trophy models into RecyclerView rows. In portrait each row holds one trophy;
 * in landscape each row pairs two consecutive trophies, and the last right slot is null when the
 * count is odd. One pair of constructors wires a claim listener for the current user's trophies.
 * The other constructor marks earned trophies for another user and selects listener-free layouts
 * and holders. onSaveInstanceState flattens the rows back into a trophy list under TROPHIES, which
 * the Bundle constructor reads back.
 */
package com.lanravo.trophies;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;
import java.util.HashSet;

public class TrophyAdapter extends AbstractStateSavingAdapter<TrophyItem, TrophyViewHolder>
{

    /**
     * The key used to save the trophies in the instance state
     */
    private static final String TROPHIES = ".trophies";

    /**
     * Listener notified when a trophy's gift is clicked
     */
    private final OnTrophyClickListener сlickListener;
    /**
     * True when currently in portrait mode (false for landscape mode)
     */
    private final boolean isPortrait;

    /**
     * Chooses the other-user layouts and holders in onCreateViewHolder. It must be true before
     * addItems runs, since addItems only applies earned flags when it is set.
     */
    private boolean isForOtherUser = false;

    public TrophyAdapter(final Context context, final Bundle parcel, final OnTrophyClickListener listener)
    {
        // The saved list is flat, so the rows are regrouped for the orientation at restore time. A
        // restored adapter always takes the listener path, with no earned flags.
        this(context, parcel.getParcelableArrayList(TROPHIES).toArray(new Trophy[0]), listener);
    }

    public TrophyAdapter(final Context context, final Trophy[] models, final OnTrophyClickListener listener)
    {
        isPortrait = ViewUtils.isPortrait(context);
        сlickListener = listener;
        // A null earned set makes every item use the constructor without flags, leaving them all
        // unearned.
        addItems(models, null);
    }

    /**
     * Constructor for adapter to display trophies for other users
     */
    public TrophyAdapter(final Context context, final Trophy[] models, final int[] earnedTrophies)
    {
        isForOtherUser = true;
        isPortrait = ViewUtils.isPortrait(context);
        сlickListener = null;
        // addItems matches these values against positions in models, not trophy fields. For
        // example, {0, 3} marks the first and fourth trophies as earned.
        HashSet<Integer> hashSet = new HashSet<Integer>();
        for (int i : earnedTrophies)
        {
            hashSet.add(i);
        }
        addItems(models, hashSet);
    }

    private void addItems(final Trophy[] models, HashSet<Integer> earnedTrophyIds)
    {
        // The orientation is read once in the constructor and fixes the row shape.
        // onBindViewHolder's holders and onSaveInstanceState later cast every item to that same
        // shape.
        if (isPortrait)
        {
            Timber.i("Portrait Trophy items...");
            for (int i = 0; i < models.length; i++)
            {
                if (this.isForOtherUser && earnedTrophyIds != null)
                {
                    mItems.add(new TrophyItem.Portrait(models[i], earnedTrophyIds.contains(i)));
                }
                else
                {
                    mItems.add(new TrophyItem.Portrait(models[i]));
                }
            }
        }
        else
        {
            Timber.i("Landscape Trophy items...");
            // Steps by two. With five trophies the rows are (0,1), (2,3) and (4,null), and
            // position i+1 supplies the right flag.
            for (int i = 0; i < models.length; i += 2)
            {
                final Trophy m1 = models[i];
                final Trophy m2 = i + 1 < models.length ? models[i + 1] : null;
                if (isForOtherUser && earnedTrophyIds != null)
                {
                    mItems.add(new TrophyItem.Landscape(m1, m2, earnedTrophyIds.contains(i),
                            earnedTrophyIds.contains(i + 1)));
                }
                else
                {
                    mItems.add(new TrophyItem.Landscape(m1, m2));
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder
     * , int)
     */
    @Override
    public void onBindViewHolder(final TrophyViewHolder holder, final int position)
    {
        holder.bind(mItems.get(position));
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
     */
    @Override
    public TrophyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        TrophyViewHolder holder;
        // The holder type follows isForOtherUser and isPortrait, so viewType plays no part in the
        // choice.
        if (isForOtherUser)
        {
            final View view = inflate(parent,
                    isPortrait ? R.layout.skz_trophy_item_for_other_user : R.layout.skz_trophy_item_for_other_user_landscape);
            holder = isPortrait ? new TrophyViewHolderForOthers.Portrait(view) : new TrophyViewHolderForOthers.Landscape(view);
        }
        else
        {
            final View view = inflate(parent, isPortrait ? R.layout.skz_trophy_item : R.layout.skz_trophy_item_landscape);
            holder = isPortrait ? new TrophyViewHolder.Portrait(view, сlickListener) :
                    new TrophyViewHolder.Landscape(view, сlickListener);
        }
        return holder;
    }

    /*
     * (non-Javadoc)
     * @see com.lanravo.widget.AbstractStateSavingAdapter#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle parcel)
    {
        final ArrayList<Trophy> list = new ArrayList<>();
        // The casts below hold because isPortrait is final and matches the shape addItems created.
        if (isPortrait)
        {
            for (TrophyItem item : mItems)
            {
                list.add(((TrophyItem.Portrait) item).trophy);
            }
        }
        else
        {
            for (TrophyItem item : mItems)
            {
                TrophyItem.Landscape model = (TrophyItem.Landscape) item;
                list.add(model.trophyL);
                // Skips the null right slot of an odd last row, so the saved list has the original
                // number of trophies and no null entries.
                if (model.trophyR != null)
                {
                    list.add(model.trophyR);
                }
            }
        }
        parcel.putParcelableArrayList(TROPHIES, list);
    }

    /**
     * Listener for click on the gift icon
     */
    public interface OnTrophyClickListener
    {
        /**
         * Receives the trophy whose gift icon was tapped on a current-user card.
         */
        void onTrophyClaim(final Trophy trophy);

    }
}
