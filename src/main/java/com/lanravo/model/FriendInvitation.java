/*
 * Holds the data for inviting a friend, filled by Gson from the @Expose fields: a promo code and
 * link, sender and receiver reward amounts with their type strings, and prepared share texts. The
 * Parcelable side writes every field in a fixed order. The Parcel constructor reads them back in
 * that same order, so the two lists must change together.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class FriendInvitation implements Parcelable {
  @Expose
  private String promo_code;

  @Expose
  private String link;

  @Expose
  private float sender_amount;

  @Expose
  private String sender_amount_type;

  @Expose
  private String receiver_amount_type;

  @Expose
  private float receiver_amount;

  @Expose
  private int receiver_points_amount;

  @Expose
  private boolean receiver_deposit_required;

  @Expose
  private String imessage;

  @Expose
  private String twitter;

  @Expose
  private String email_subject;

  @Expose
  private String email_body;

  public String getPromo_code() {
    return promo_code;
  }

  public String getLink() {
    return link;
  }

  public float getSenderAmount() { return sender_amount; }

  public String getSenderAmountType() { return sender_amount_type; }

  public String getReceiverAmountType() { return receiver_amount_type; }

  public float getReceiverAmount() {
    return receiver_amount;
  }

  public int getReceiverPointsAmount() {
    return receiver_points_amount;
  }

  public boolean isReceiverDepositRequired() { return receiver_deposit_required; }

  public String getImessage() {
    return imessage;
  }

  public String getTwitter() { return twitter; }

  public String getEmailSubject() { return email_subject; }

  public String getEmailBody() { return email_body; }

  /**
   * Reads fields in exactly the order writeToParcel writes them. A parcel holds no field names, so
   * swapping two reads of the same kind would silently put values into the wrong fields.
   */
  protected FriendInvitation(Parcel in) {
    promo_code = in.readString();
    link = in.readString();
    sender_amount = in.readFloat();
    sender_amount_type = in.readString();
    receiver_amount_type = in.readString();
    receiver_amount = in.readFloat();
    receiver_points_amount = in.readInt();
    // The boolean travels as a single byte, 1 for true and 0 for false, and any nonzero byte reads
    // back as true.
    receiver_deposit_required = in.readByte() != 0;
    imessage = in.readString();
    twitter = in.readString();
    email_subject = in.readString();
    email_body = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(promo_code);
    dest.writeString(link);
    dest.writeFloat(sender_amount);
    dest.writeString(sender_amount_type);
    dest.writeString(receiver_amount_type);
    dest.writeFloat(receiver_amount);
    dest.writeInt(receiver_points_amount);
    dest.writeByte((byte) (receiver_deposit_required ? 1 : 0));
    dest.writeString(imessage);
    dest.writeString(twitter);
    dest.writeString(email_subject);
    dest.writeString(email_body);
  }

  /**
   * The framework uses this to rebuild instances from a parcel; newArray only allocates an empty
   * array of the requested size.
   */
  public static final Parcelable.Creator<FriendInvitation> CREATOR = new Parcelable.Creator<FriendInvitation>() {
    @Override
    public FriendInvitation createFromParcel(Parcel in) {
      return new FriendInvitation(in);
    }

    @Override
    public FriendInvitation[] newArray(int size) {
      return new FriendInvitation[size];
    }
  };
}
