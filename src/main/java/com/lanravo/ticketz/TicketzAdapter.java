/*
 * Turns an array of Ticketz prizes into RecyclerView rows, with one prize per row in portrait and
 * two per row in landscape. The orientation is read once in the constructor and fixes both how
 * prizes are grouped into items and which layout and holder type onCreateViewHolder builds.
 * onSaveInstanceState flattens the items back into one prize list under PRIZES. The Bundle
 * constructor reads that list and regroups it for whatever orientation is current then.
 */
package com.lanravo.ticketz;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.TicketzPrize;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;

public class TicketzAdapter extends AbstractStateSavingAdapter<TicketzItem, TicketzViewHolder> {
    /**
     * Bundle key shared by onSaveInstanceState and the restoring constructor; both must use the
     * same key.
     */
    private static final String PRIZES = ".prizes";
    private final OnTicketzPrizeClickListener mClickListener;
    private final boolean isPortrait;

    public TicketzAdapter(Context context,
                          Bundle savedInstanceState,
                          OnTicketzPrizeClickListener listener) {
        // Restoring needs a bundle written by onSaveInstanceState; if the list is absent,
        // getParcelableArrayList returns null and toArray throws.
        this(context,
             savedInstanceState.getParcelableArrayList(PRIZES).toArray(new TicketzPrize[0]),
             listener);
    }

    public TicketzAdapter(Context context,
                          TicketzPrize[] result,
                          OnTicketzPrizeClickListener listener) {
        mClickListener = listener;
        // Without a context, assume portrait mode.
        if (null == context) {
            isPortrait = true;
        } else {
            isPortrait = ViewUtils.isPortrait(context);
        }

        if (isPortrait) {
            // One prize per item
            Timber.i("Portrait Ticketz items...");
            for (TicketzPrize prize : result) {
                mItems.add(new TicketzItem.Portrait(prize));
            }
        } else {
            // Two prizes per item; the right one may be missing
            Timber.i("Landscape Ticketz items...");
            // Steps two prizes at a time, so five prizes give rows (0,1), (2,3) and (4, null).
            for (int i = 0; i < result.length; i += 2) {
                TicketzPrize left = result[i];
                TicketzPrize right = (i + 1 < result.length) ? result[i + 1] : null;
                mItems.add(new TicketzItem.Landscape(left, right));
            }
        }
    }

    @Override
    public void onBindViewHolder(TicketzViewHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    @Override
    public TicketzViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layout = (isPortrait) ? R.layout.skz_ticketz_prize_item :
                           R.layout.skz_ticketz_prize_item_landscape;
        final View view = inflate(parent, layout);
        if (isPortrait) {
            return new TicketzViewHolder.Portrait(view, mClickListener);
        }
        return new TicketzViewHolder.Landscape(view, mClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ArrayList<TicketzPrize> prizes = new ArrayList<>();
        // Each item is cast to the subtype matching isPortrait, which holds because the
        // constructor built every item from the same flag.
        if (isPortrait) {
            for (TicketzItem item : mItems) {
                TicketzItem.Portrait portrait = (TicketzItem.Portrait) item;
                prizes.add(portrait.prize);
            }
        } else {
            for (TicketzItem item : mItems) {
                TicketzItem.Landscape landscape = (TicketzItem.Landscape) item;
                prizes.add(landscape.prizeL);
                // Skipping a null right prize keeps the saved list at the original count and
                // order, so a rotation can regroup it either way.
                if (null != landscape.prizeR) {
                    prizes.add(landscape.prizeR);
                }
            }
        }
        outState.putParcelableArrayList(PRIZES, prizes);
    }

    /**
     * Receives the prize behind a tapped card.
     */
    public interface OnTicketzPrizeClickListener {
        public void onTicketzPrizeClicked(TicketzPrize prize);
    }
}
