/*
 * Leaderboard list entry that draws only a divider image, chosen by its position in the list and
 * carried through a Parcel as the drawable resource id. Its view holder binds nothing but that
 * image, and its view type combines the adapter's DIVIDER base with the id, so each divider
 * drawable gets its own type.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

public class DividerItem implements LeaderboardAdapterItem {

    public static final Parcelable.Creator<DividerItem> CREATOR = new Parcelable.Creator<DividerItem>() {
        @Override
        public DividerItem createFromParcel(Parcel source) {
            // Restores from the single int written by writeToParcel, so the read and write order
            // must match.
            return new DividerItem().setDrawable(source.readInt());
        }

        @Override
        public DividerItem[] newArray(int size) {
            return new DividerItem[size];
        }
    };
    /**
     * setType indexes this array by Position ordinal, so the entries must stay in the enum's
     * declaration order.
     */
    private static final int[] DIV_IDS = {
            R.drawable.divider_rank_list_top,
            R.drawable.divider_rank_list_middle,
            R.drawable.divider_rank_list_middle
    };

    public enum Position {
        TOP,
        MIDDLE,
        BOTTOM
    }

    public static LeaderboardViewHolder getViewHolder(final View view) {
        return new LeaderboardViewHolder(view) {

            @Override
            public void init() {
            }

            @Override
            public void prepForHome() {
            }

            @Override
            public void prepForCustom() {
            }

            // Casts the item to DividerItem, so this holder must only be bound to divider items.
            @Override
            public void bind(LeaderboardAdapterItem item, String userId, int winningsFormatResource, List<Leaderboard.Prize> prizes) {
                ((ImageView) itemView).setImageResource(((DividerItem) item).getDrawable());
            }
        };
    }

    private int mDrawable;

    private DividerItem setDrawable(int drawable) {
        mDrawable = drawable;
        return this;
    }

    public DividerItem setType(Position position) {
        return setDrawable(DIV_IDS[position.ordinal()]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDrawable() {
        return mDrawable;
    }

    @Override
    public LeaderboardViewHolder getViewHolder(LayoutInflater inflater, ViewGroup parent, Leaderboard leaderboard) {
        return getViewHolder(inflater.inflate(R.layout.leaderboard_divider, parent, false));
    }

    @Override
    public Leaderboard.Player[] getPlayers() {
        // Dividers hold no players, so the adapter's player index skips them.
        return null;
    }

    @Override
    public int getViewType() {
        // Different drawables give different view types; the adapter creates every type other than
        // ONE_PLAYER through its default divider branch.
        return LeaderboardAdapter.DIVIDER + mDrawable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDrawable);
    }

}
