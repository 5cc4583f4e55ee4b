/*
 * Lists three match states and parcels each one as its ordinal.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

public enum MatchType implements Parcelable {
	PENDING, YOUR_TURN, COMPLETED;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( ordinal() );
	}

	public static final Creator<MatchType> CREATOR = new Creator<MatchType>() {
		@Override
		public MatchType createFromParcel( Parcel source ) {
			// An int outside 0 to 2 throws ArrayIndexOutOfBoundsException; reordering the
			// constants changes what parcelled ordinals mean.
			return MatchType.values()[source.readInt()];
		}

		@Override
		public MatchType[] newArray( int size ) {
			return new MatchType[size];
		}
	};
}
