/*
 * Models a user's account: identity, balances, email state, and nested ticketz and leaderboard
 * data, filled by Gson from the @Expose fields. Getters turn missing balances into 0 and a missing
 * emailVerified into false. updateEmail builds a request instance that carries only an email.
 * Parceling is hand-coded: each nullable number is preceded by a presence byte and emailVerified
 * uses a three-value byte, so the protected Parcel constructor must read these in exactly the
 * order writeToParcel writes them.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class User implements Parcelable {

  /**
   * Ticketz counters held as primitives, so any value missing from the JSON stays 0 rather than
   * null.
   */
  public static class TicketzInfo implements Parcelable {

    public static final Parcelable.Creator<TicketzInfo> CREATOR = new Parcelable.Creator<TicketzInfo>() {

      public TicketzInfo createFromParcel(Parcel in) {
        return new TicketzInfo(in);
      }

      public TicketzInfo[] newArray(int size) {
        return new TicketzInfo[size];
      }
    };

    @Expose
    private long balance;

    @Expose
    private int multiplier;

    @Expose
    private int nextMultiplier;

    @Expose
    private long progress;

    @Expose
    private long goal;

    // -----------------------------------------------------------------------------
    //
    //                          Public Methods
    //
    // -----------------------------------------------------------------------------

    public long getBalance() {
      return balance;
    }

    public long getGoal() {
      return goal;
    }

    public int getMultiplier() {
      return multiplier;
    }

    public int getNextMultiplier() {
      return nextMultiplier;
    }

    public long getProgress() {
      return progress;
    }

    // -----------------------------------------------------------------------------
    //
    //                           Parcelable Methods
    //
    // -----------------------------------------------------------------------------

    protected TicketzInfo(Parcel in) {
      // Order must mirror writeToParcel: long, int, int, long, long; pairing a readInt with a
      // writeLong would misalign every later value.
      balance = in.readLong();
      multiplier = in.readInt();
      nextMultiplier = in.readInt();
      progress = in.readLong();
      goal = in.readLong();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(balance);
      dest.writeInt(multiplier);
      dest.writeInt(nextMultiplier);
      dest.writeLong(progress);
      dest.writeLong(goal);
    }
  }

  /**
   * Every field other than email stays at its default, null or false.
   */
  public static User updateEmail(String email) {
    User user = new User();
    user.email = email;
    return user;
  }

  @Expose
  private String id;

  @Expose
  private String username;

  @Expose
  private boolean canUpdateUsername;

  @Expose
  private String avatarUrl;

  @Expose
  private String flagUrl;

  @Expose
  private String email;

  @Expose
  private Double cashBalance;

  @Expose
  private Double bonusBalance;

  @Expose
  private Integer zBalance;

  @Expose
  private Boolean emailVerified;

  @Expose
  private TicketzInfo ticketz;

  @Expose
  private LeaderboardInfo leaderboards;

  // -----------------------------------------------------------------------------
  //
  //                          Public Methods
  //
  // -----------------------------------------------------------------------------

  public User() {

  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  /**
   * A missing balance reads as 0.0, so callers never unbox a null.
   */
  public double getBonusBalance() {
    return bonusBalance == null ? 0 : bonusBalance;
  }

  public boolean getCanUpdateUsername() {
    return canUpdateUsername;
  }

  public double getCashBalance() {
    return cashBalance == null ? 0 : cashBalance;
  }

  public String getEmail() {
    return email;
  }

  public String getFlagUrl() {
    return flagUrl;
  }

  public String getId() {
    return id;
  }

  public LeaderboardInfo getLeaderboardInfo() {
    return leaderboards;
  }

  public TicketzInfo getTicketzInfo() {
    return ticketz;
  }

  public String getUsername() {
    return username;
  }

  public int getZBalance() {
    return zBalance == null ? 0 : zBalance;
  }

  public boolean isEmailVerified() {
    // Null, meaning the value was not sent, is treated as not verified.
    return emailVerified != null && emailVerified;
  }

  public void setCashBalance(double cashBalance) {
    this.cashBalance = cashBalance;
  }

  /**
   * Boxes the int, so after this call getZBalance no longer falls back to 0.
   */
  public void setZBalance(int zBalance) {
    this.zBalance = zBalance;
  }

  @Override
  public String toString() {
    // Leaves out avatarUrl, flagUrl, canUpdateUsername and the nested ticketz and leaderboards.
    return "User{" + "id=" + id + ",username=" + username + ",cashBalance=" + cashBalance
        + ",bonusBalance=" + bonusBalance + ",zBalance=" + zBalance + ",email=" + email
        + ",emailVerified=" + emailVerified + "}";
  }

  // -----------------------------------------------------------------------------
  //
  //                           Parcelable Methods
  //
  // -----------------------------------------------------------------------------

  protected User(Parcel in) {
    id = in.readString();
    username = in.readString();
    // Booleans go through a byte; any nonzero value reads as true.
    canUpdateUsername = in.readByte() != 0x00;
    avatarUrl = in.readString();
    flagUrl = in.readString();
    email = in.readString();
    // A 0x00 presence byte means null and no value follows; otherwise the double comes next,
    // matching the byte-then-value pairs written below.
    cashBalance = in.readByte() == 0x00 ? null : in.readDouble();
    bonusBalance = in.readByte() == 0x00 ? null : in.readDouble();
    zBalance = in.readByte() == 0x00 ? null : in.readInt();
    byte emailVerifiedValue = in.readByte();
    // Three-value encoding: 0x02 means null, 0x00 means false and anything else means true.
    emailVerified = emailVerifiedValue == 0x02 ? null : emailVerifiedValue != 0x00;
    // readValue reads the class tag that writeValue stored, using this class loader to find the
    // type; a null written there reads back as null.
    ticketz = (TicketzInfo) in.readValue(TicketzInfo.class.getClassLoader());
    leaderboards = (LeaderboardInfo) in.readValue(LeaderboardInfo.class.getClassLoader());
  }

  public static final Creator<User> CREATOR = new Creator<User>() {
    public User createFromParcel(Parcel in) {
      return new User(in);
    }

    public User[] newArray(int size) {
      return new User[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(username);
    dest.writeByte((byte) (canUpdateUsername ? 0x01 : 0x00));
    dest.writeString(avatarUrl);
    dest.writeString(flagUrl);
    dest.writeString(email);
    // The presence byte 0x00 alone stands for null, else 0x01 is followed by the value. For
    // example, a cashBalance of 12.5 writes 0x01 then 12.5, and null writes only 0x00.
    if (cashBalance == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeDouble(cashBalance);
    }
    if (bonusBalance == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeDouble(bonusBalance);
    }
    if (zBalance == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeInt(zBalance);
    }
    // 0x02 is kept distinct from 0x00 so an unknown status survives the round trip instead of
    // becoming false.
    if (emailVerified == null) {
      dest.writeByte((byte) (0x02));
    } else {
      dest.writeByte((byte) (emailVerified ? 0x01 : 0x00));
    }
    dest.writeValue(ticketz);
    dest.writeValue(leaderboards);
  }
}
