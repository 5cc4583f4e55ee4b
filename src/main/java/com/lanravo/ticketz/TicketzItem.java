/*
 * Wraps Ticketz prizes as adapter items: Portrait carries one prize, and Landscape carries a left
 * prize and an optional right one. Both report view type 0, because the adapter picks its layout
 * from orientation, not from view type. Each subtype writes its prizes to a Parcel, and its
 * CREATOR rebuilds it by reading them back in the same order.
 */
package com.lanravo.ticketz;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.TicketzPrize;
import com.lanravo.widget.AdapterItem;

public abstract class TicketzItem implements AdapterItem {

    @Override
    public int getViewType() {
        return 0;
    }

    public static class Landscape extends TicketzItem {
        public static final Parcelable.Creator<TicketzItem.Landscape> CREATOR
                = new Parcelable.Creator<TicketzItem.Landscape>() {
            @Override
            public TicketzItem.Landscape createFromParcel(Parcel in) {
                // Reads left then right, matching writeToParcel; reversing either side would swap
                // the two prizes.
                return new TicketzItem.Landscape(
                        (TicketzPrize) in.readValue(TicketzPrize.class.getClassLoader()),
                        (TicketzPrize) in.readValue(TicketzPrize.class.getClassLoader()));
            }

            @Override
            public TicketzItem.Landscape[] newArray(int size) {
                return new TicketzItem.Landscape[size];
            }
        };
        /**
         * The adapter always fills the left prize; the right one is null when an odd prize count
         * leaves the last row with one.
         */
        TicketzPrize prizeL;
        TicketzPrize prizeR;

        public Landscape(TicketzPrize left, TicketzPrize right) {
            prizeL = left;
            prizeR = right;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeValue accepts null, so a missing right prize survives the round trip as null.
            dest.writeValue(prizeL);
            dest.writeValue(prizeR);
        }
    }

    public static class Portrait extends TicketzItem {
        public static final Parcelable.Creator<TicketzItem.Portrait> CREATOR
                = new Parcelable.Creator<TicketzItem.Portrait>() {
            @Override
            public TicketzItem.Portrait createFromParcel(Parcel in) {
                // Reads the single value written by writeToParcel.
                return new TicketzItem.Portrait(
                        (TicketzPrize) in.readValue(TicketzPrize.class.getClassLoader()));
            }

            @Override
            public TicketzItem.Portrait[] newArray(int size) {
                return new TicketzItem.Portrait[size];
            }
        };
        TicketzPrize prize;

        public Portrait(TicketzPrize prize) {
            this.prize = prize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(prize);
        }
    }
}
