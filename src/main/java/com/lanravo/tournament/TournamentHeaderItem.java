/*
 * Immutable, parcelable model for a category header row, holding a type string, display name, item
 * count and an icon resource derived from the type. Items built directly compute the icon with
 * getIcon, while items read from a Parcel take the stored icon as is.
 */
package com.lanravo.tournament;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.R;
import com.lanravo.widget.AdapterItem;

/**
 * Data model for items used in the header portion of a tournament card holder in the
 * {@link TournamentAdapter} List/RecyclerView.
 */
public class TournamentHeaderItem implements AdapterItem {

  public final int icon;
  public final String name;
  public final int count;
  public final String type;

  public static final Parcelable.Creator<TournamentHeaderItem> CREATOR =
      new Parcelable.Creator<TournamentHeaderItem>() {
        @Override
        public TournamentHeaderItem createFromParcel(Parcel in) {
          return new TournamentHeaderItem(in);
        }

        @Override
        public TournamentHeaderItem[] newArray(int size) {
          return new TournamentHeaderItem[size];
        }
      };

  private TournamentHeaderItem(Parcel p) {
    type = p.readString();
    name = p.readString();
    icon = p.readInt();
    count = p.readInt();
  }

  public TournamentHeaderItem(String mType, String mName, int mCount) {
    type = mType;
    icon = getIcon(mType);
    name = mName;
    count = mCount;
  }

  /**
   * Matches the type case-insensitively, so "live" gives the live-events icon. An unknown type
   * returns 0, which setCompoundDrawablesWithIntrinsicBounds treats as no drawable. mType must not
   * be null.
   */
  public static int getIcon(String mType) {
    int icon = 0;

    switch (mType.toUpperCase()) {
      case "CASH":
        icon = R.drawable.ic_gametype_cash;
        break;
      case "EVENT":
        icon = R.drawable.ic_gametype_events;
        break;
      case "LIVE":
        icon = R.drawable.ic_gametype_live_events;
        break;
      case "Z":
        icon = R.drawable.ic_gametype_z;
        break;
      case "TOURNAMENT":
        icon = R.drawable.ic_gametype_tournament;
        break;
      case "COOP":
        icon = R.drawable.ic_gametype_coop;
        break;
    }

    return icon;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public int getViewType() {
    return TournamentAdapter.HEADER_ITEM_TYPE;
  }

  @Override
  public void writeToParcel(Parcel d, int flags) {
    // Write order must match the read order in the Parcel constructor: type, name, icon, count.
    d.writeString(type);
    d.writeString(name);
    d.writeInt(icon);
    d.writeInt(count);
  }
}
