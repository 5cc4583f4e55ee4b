/*
 * Holds a category as a type code and a display text. Gson fills it through the @Expose fields,
 * and it is carried between Android components as a Parcelable.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class TransactionCategory implements Parcelable {

  @Expose
  private String type;

  @Expose
  private String text;

  // -----------------------------------------------------------------------------
  //
  //                          Public Methods
  //
  // -----------------------------------------------------------------------------

  public TransactionCategory() {

  }

  public String getText() {
    return text;
  }

  public String getType() {
    return type;
  }

  // -----------------------------------------------------------------------------
  //
  //                           Parcelable Methods
  //
  // -----------------------------------------------------------------------------

  protected TransactionCategory(Parcel in) {
    // Reads type then text, the same order writeToParcel writes them; swapping either side would
    // swap the two values. Both are plain Strings, so nulls pass through unchanged.
    type = in.readString();
    text = in.readString();
  }

  /**
   * Rebuilds instances through the protected Parcel constructor.
   */
  public static final Creator<TransactionCategory> CREATOR = new Creator<TransactionCategory>() {
    public TransactionCategory createFromParcel(Parcel in) {
      return new TransactionCategory(in);
    }

    public TransactionCategory[] newArray(int size) {
      return new TransactionCategory[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(type);
    dest.writeString(text);
  }
}
