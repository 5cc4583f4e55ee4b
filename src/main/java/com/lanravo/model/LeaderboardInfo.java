/*
 * Carries a player's cash and Z leaderboard rank and winnings, filled by Gson from the @Expose
 * fields; cash winnings are a double while Z winnings are an int. The Parcel constructor reads the
 * four values in the order writeToParcel writes them, so both must change together.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class LeaderboardInfo implements Parcelable {
  @Expose
  private int cashRank;

  @Expose
  private double cashWinnings;

  @Expose
  private int zRank;

  @Expose
  private int zWinnings;

  public int getCashRank() {
    return cashRank;
  }

  public double getCashWinnings() {
    return cashWinnings;
  }

  public int getZRank() {
    return zRank;
  }

  public int getZWinnings() {
    return zWinnings;
  }

  protected LeaderboardInfo(Parcel in) {
    cashRank = in.readInt();
    cashWinnings = in.readDouble();
    zRank = in.readInt();
    zWinnings = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(cashRank);
    dest.writeDouble(cashWinnings);
    dest.writeInt(zRank);
    dest.writeInt(zWinnings);
  }

  public static final Parcelable.Creator<LeaderboardInfo> CREATOR = new Parcelable.Creator<LeaderboardInfo>() {
    @Override
    public LeaderboardInfo createFromParcel(Parcel in) {
      return new LeaderboardInfo(in);
    }

    @Override
    public LeaderboardInfo[] newArray(int size) {
      return new LeaderboardInfo[size];
    }
  };
}
