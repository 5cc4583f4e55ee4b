/*
 * Stateless adapter item reporting view type 1000; it parcels no data and comes back as a fresh
 * instance.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.widget.AdapterItem;

public class TicketzProgressItem implements AdapterItem {

  public TicketzProgressItem() {

  }

  @Override
  public int getViewType() {
    return 1000;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Nothing is written because the item has no fields; createFromParcel reads nothing back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Parcelable.Creator<TicketzProgressItem> CREATOR = new Parcelable.Creator<TicketzProgressItem>() {
    @Override
    public TicketzProgressItem createFromParcel(Parcel source) {
      return new TicketzProgressItem();
    }

    @Override
    public TicketzProgressItem[] newArray(int size) {
      return new TicketzProgressItem[size];
    }
  };

}
