/*
 * Base RecyclerView adapter for a stream of AdapterItem rows, kept in the superclass's mItems list
 * and restorable from a saved Bundle through the matching constructor. The integer constants are
 * the view types that items report through getViewType; for example, a SpacerItem reports
 * SEPARATOR. The listener interfaces are callbacks to open a match, delete a match and refresh the
 * list, open a replay, or show more entries for a filter. Binding passes each position's item to
 * its holder.
 */
package com.lanravo.widget;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanravo.model.Match;
import com.lanravo.stream.MatchType;

import java.util.Collection;

public abstract class StreamAdapter extends AbstractStateSavingAdapter<AdapterItem,
        StreamAdapter.ViewHolder> {

    /**
     * View type codes. They are not consecutive, so code should compare them by constant and never
     * use them as indexes.
     */
    public static final int HEADER_ITEM_TYPE = 0;
    public static final int MATCH_PENDING_TYPE = 1;
    public static final int MATCH_COMPLETED_TYPE = 2;
    public static final int MATCH_CANCELED_TYPE = 3;
    public static final int MATCH_YOUR_TURN = 4;
    public static final int MATCH_PENDING_TURN_TYPE = 5;
    public static final int MATCH_CODE_BUTTON = 10;
    public static final int HEADER_BOUNCY_ARROW = 20;
    public static final int SEPARATOR = 100;
    public static final int TICKETZ_PROGRESS_TYPE = 1000;

    public interface MatchListener {
        void launchMatch(Match match);
        void deleteAndRefreshMatches(String matchId);
    }

    public interface ReplayListener {
        void launchReplay(Match match);
    }

    public interface MoreListener {
        void launchMore(MatchType filter);
    }

    public StreamAdapter(){
        super();
    }

    public StreamAdapter(Bundle savedState){
        super(savedState);
    }

    public StreamAdapter(final Collection<AdapterItem> items) {
        super(items);
    }

    /**
     * The holder gets the item at the same index in mItems. The base ViewHolder.bind below does
     * nothing, so a row only shows data when its holder is a subclass that overrides bind.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 final int position) {
        holder.bind(position, mItems.get(position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * Empty by default. Subclasses fill their views from the item here; position is the
         * adapter index of that item.
         */
        public void bind(int position, final AdapterItem item) {
        }
    }
}
