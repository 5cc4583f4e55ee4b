/*
 * Row models for the trophy list. Portrait wraps one trophy with an earned flag; Landscape wraps a
 * left trophy and an optional right trophy with one flag each. Each type is Parcelable:
 * writeToParcel writes the trophies with writeValue and then the flags as single bytes. Its
 * CREATOR reads them back in exactly that order.
 */
package com.lanravo.trophies;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Trophy;
import com.lanravo.widget.AdapterItem;

/**
 * Fields are package-private so TrophyAdapter and both view holder families can read them
 * directly.
 */
public abstract class TrophyItem implements AdapterItem
{

    @Override
    public int getViewType()
    {
        // Every row reports type 0; the adapter picks holders from orientation and user mode
        // instead.
        return 0;
    }

    public static class Portrait extends TrophyItem implements Parcelable
    {
        public static final Parcelable.Creator<Portrait> CREATOR = new Parcelable.Creator<Portrait>()
        {
            @Override
            public Portrait createFromParcel(Parcel source)
            {
                // Reads the trophy and its earned flag.
                return readPortrait(source);
            }

            // A nonzero byte means earned, matching the 1 or 0 that writeToParcel writes.
            public Portrait readPortrait(Parcel source)
            {
                return new Portrait((Trophy) source.readValue(Trophy.class.getClassLoader()), source.readByte() != 0);
            }

            @Override
            public Portrait[] newArray(int size)
            {
                return newPortraitArray(size);
            }

            public Portrait[] newPortraitArray(int size)
            {
                return new Portrait[size];
            }
        };
        Trophy trophy;
        /**
         * Stays false for current-user rows, which are built with the one-argument constructor.
         */
        boolean isEarned = false;

        public Portrait(Trophy trophy)
        {
            this.trophy = trophy;
        }

        public Portrait(Trophy trophy, boolean isEarned)
        {
            this.trophy = trophy;
            this.isEarned = isEarned;
        }

        @Override
        public int describeContents()
        {
            // No file descriptors are written, so no special contents are reported.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {

            // writeValue records a type tag ahead of the trophy. readValue uses that tag with
            // Trophy's class loader to rebuild it.
            dest.writeValue(trophy);
            // The trailing byte is read back by readPortrait.
            dest.writeByte(isEarned ? (byte) 1 : (byte) 0);
        }
    }

    public static class Landscape extends TrophyItem implements Parcelable
    {
        public static final Parcelable.Creator<Landscape> CREATOR = new Parcelable.Creator<Landscape>()
        {
            @Override
            public Landscape createFromParcel(Parcel source)
            {
                return readLandscape(source);
            }

            public Landscape readLandscape(Parcel source)
            {
                final Trophy trophyL = (Trophy) source.readValue(Trophy.class.getClassLoader());
                // The right trophy may be null for an odd last row; writeValue and readValue carry
                // a null through.
                final Trophy trophyR = (Trophy) source.readValue(Trophy.class.getClassLoader());
                // Earned flags are written after the two trophies.
                final boolean isLeftTrophyEarned = source.readByte() != 0;
                final boolean isRightTrophyEarned = source.readByte() != 0;
                return new Landscape(trophyL, trophyR, isLeftTrophyEarned, isRightTrophyEarned);
            }

            @Override
            public Landscape[] newArray(int size)
            {
                return newLandscapeArray(size);
            }

            public Landscape[] newLandscapeArray(int size)
            {
                return new Landscape[size];
            }
        };
        Trophy trophyL;
        /**
         * Null when this row is the last one of an odd trophy count.
         */
        Trophy trophyR;
        /**
         * Both flags stay false unless the four-argument constructor is used by the other-user
         * adapter.
         */
        boolean isLeftTrophyEarned = false;
        boolean isRightTrophyEarned = false;

        public Landscape(Trophy trophyL, Trophy trophyR)
        {
            this.trophyL = trophyL;
            this.trophyR = trophyR;
        }

        public Landscape(Trophy trophyL, Trophy trophyR, boolean isLeftTrophyEarned, boolean isRightTrophyEarned)
        {
            this.trophyL = trophyL;
            this.trophyR = trophyR;
            this.isLeftTrophyEarned = isLeftTrophyEarned;
            this.isRightTrophyEarned = isRightTrophyEarned;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            dest.writeValue(trophyL);
            dest.writeValue(trophyR);
            // The left byte must come before the right byte, because readLandscape reads them in
            // that order.
            dest.writeByte(isLeftTrophyEarned ? (byte) 1 : (byte) 0);
            dest.writeByte(isRightTrophyEarned ? (byte) 1 : (byte) 0);
        }
    }
}
