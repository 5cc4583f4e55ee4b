/*
 * A list header item holding a title string resource, an icon drawable, a count of further entries
 * and the MatchType filter passed on when "more" is tapped. It parcels these four fields and
 * reports view type 0.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.widget.AdapterItem;

public class HeaderStreamItem implements AdapterItem {

 public static final Parcelable.Creator<HeaderStreamItem> CREATOR = new Parcelable.Creator<HeaderStreamItem>() {
  @Override
  public HeaderStreamItem createFromParcel(Parcel in) {
   return new HeaderStreamItem(in);
  }

  @Override
  public HeaderStreamItem[] newArray(int size) {
   return new HeaderStreamItem[size];
  }
 };

 public int title;
 public int icon;
 public int total;
 public MatchType filter;

 public HeaderStreamItem(int title, int icon, int total, MatchType filter) {
  this.title = title;
  this.icon = icon;
  this.total = total;
  this.filter = filter;
 }

 /**
  * Reads the fields in the same order writeToParcel writes them; any change must be made to both.
  */
 protected HeaderStreamItem(Parcel in) {
  title = in.readInt();
  icon = in.readInt();
  total = in.readInt();
  // The filter is read as a generic value, so its class loader is supplied for the cast back to
  // MatchType.
  filter = (MatchType) in.readValue(MatchType.class.getClassLoader());
 }

 @Override
 public int getViewType() {
  // Returns 0, distinct from the 1 to 4 that MatchStreamItem returns.
  return 0;
 }

 @Override
 public int describeContents() {
  return 0;
 }

 @Override
 public void writeToParcel(Parcel dest, int flags) {
  dest.writeInt(title);
  dest.writeInt(icon);
  dest.writeInt(total);
  dest.writeValue(filter);
 }
}
