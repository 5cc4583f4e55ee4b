/*
 * A list item wrapping one Match with its MatchType, whether its row is expanded and whether it is
 * the last item. It chooses the view type used for binding and parcels all four fields.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;
import com.lanravo.widget.AdapterItem;

public class MatchStreamItem implements AdapterItem {
  public Match match;
  public MatchType type;
  /**
   * Expanded state of the row; CompleteViewHolder reads it in bind to decide whether to rebuild
   * the details.
   */
  public boolean toggled;
  public boolean isLast;

  /**
   * Leaves match and type null, which getViewType needs filled before use.
   */
  public MatchStreamItem() {}

  public MatchStreamItem(Match m, MatchType t, boolean last) {
    super();
    match = m;
    type = t;
    isLast = last;
  }

 @Override
 public int getViewType() {
  // Completed matches with category "CANCELED" return 3 and other completed matches return 2;
  // YOUR_TURN returns 4, and every other type returns 1.
  switch (type) {
   case COMPLETED:
    return "CANCELED".equals(match.getCategory()) ? 3 : 2;
   case YOUR_TURN:
    return 4;
   default:
    return "STANDARD".equals(match.getCategory()) ? 1 : 1;
  }
 }

 @Override
 public int describeContents() {
  return 0;
 }

 @Override
 public void writeToParcel(Parcel dest, int flags) {
  // The write order (match, type, isLast, toggled) must match the parcel constructor's read order.
  dest.writeValue(match);
  dest.writeValue(type);
  dest.writeByte((byte) (isLast ? 0x01 : 0x00));
  dest.writeByte((byte) (toggled ? 0x01 : 0x00));
 }

 public static final Parcelable.Creator<MatchStreamItem> CREATOR = new Parcelable.Creator<MatchStreamItem>() {
  @Override
  public MatchStreamItem createFromParcel(Parcel in) {
   return new MatchStreamItem(in);
  }

  @Override
  public MatchStreamItem[] newArray(int size) {
   return new MatchStreamItem[size];
  }
 };

 protected MatchStreamItem(Parcel in) {
  match = (Match) in.readValue(Match.class.getClassLoader());
  type = (MatchType) in.readValue(MatchType.class.getClassLoader());
  // Each flag is one byte, and any nonzero value reads as true.
  isLast = in.readByte() != 0x00;
  toggled = in.readByte() != 0x00;
 }
}
