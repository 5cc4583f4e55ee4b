/*
 * A Parcelable value object describing one notification. PushListenerService fills it in and
 * parcels it to PushRoutingService. From there it goes either into a HomeActivity intent, onto the
 * message bus, or into preferences.
 */
package com.lanravo.push;

import android.os.Parcel;
import android.os.Parcelable;

public class PushMessage implements Parcelable {

  /**
   * Values stored in navigation that tell the receiver which screen a tapped push should open.
   * Each parse helper picks one.
   */
  public static class NavTo {
    public static final String LEADERBOARD = "leaderboard";
    public static final String REMATCH_CHALLENGE = "rematchChallenge";
    public static final String TOURNAMENT = "tournament";
    public static final String TOURNAMENT_RESULTS = "tournamentResults";
    public static final String TROPHIES = "trophies";
  }

  /**
   * Values of the push "action" field, compared case-sensitively in handleLanravoPush.
   */
  public static class Type {
    public static final String TOURNAMENT_CONCLUSION = "tournamentConclusion";
    public static final String CHALLENGE = "challenge";
    public static final String EARNED_TROPHY = "trophyEarned";
    public static final String LEADERBOARD_START = "LBSTART";
    public static final String LEADERBOARD_END = "LB";
    public static final String LEADERBOARD_KO = "LBKO";
    public static final String EVENT = "LE";
  }

  /**
   * Lets Android rebuild messages from a Parcel by delegating to readFromParcel and createArray.
   */
  public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
    public PushMessage createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    @SuppressWarnings("unused")
    public PushMessage[] newArray(int size) {
      return createArray(size);
    }
  };

  public String action;

  /**
   * Target id for the navigation screen, taken from a type-specific bundle key.
   */
  public String id;

  /**
   * Drawable resource ids, where 0 means unset.
   */
  public int icon;

  public int smallIcon;

  public String title;

  public String message;
  public String navigation;

  public PushMessage(String action) {
    this.action = action;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Leaves out title, message and icons, so a log line shows only action, id and navigation.
    return String.format("%s[%s]: %s", action, id, navigation);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match readFromParcel exactly. Reordering one side without the other
    // shifts every later field into the wrong member.
    dest.writeString(action);
    dest.writeString(id);
    dest.writeInt(icon);
    dest.writeInt(smallIcon);
    dest.writeString(title);
    dest.writeString(message);
    dest.writeString(navigation);
  }

  private static PushMessage[] createArray(int size) {
    return new PushMessage[size];
  }

  private static PushMessage readFromParcel(Parcel in) {
    PushMessage ret = new PushMessage(in.readString());
    ret.id = in.readString();
    ret.icon = in.readInt();
    ret.smallIcon = in.readInt();
    ret.title = in.readString();
    ret.message = in.readString();
    ret.navigation = in.readString();
    return ret;
  }
}
