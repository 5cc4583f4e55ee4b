/*
 * Models a trophy with its progress toward a goal, a level, a state string and a nested Prize, all
 * filled by Gson from the @Expose fields. isAwarded and isClaimed compare the state without regard
 * to case. createClaimTrophy builds a request instance carrying only the CLAIMED state. Trophy and
 * Prize are both Parcelable, and Trophy writes its Prize as a nested parcelable, so each class's
 * write and read order must stay in step.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Trophy implements Parcelable {

  /**
   * Amount and kind of a trophy's reward. amount is a primitive float, so it reads 0 when absent
   * rather than null.
   */
  public static class Prize implements Parcelable {

    public static final Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {

      public Prize createFromParcel(Parcel in) {
        return new Prize(in);
      }

      public Prize[] newArray(int size) {
        return new Prize[size];
      }
    };

    @Expose
    private float amount;

    @Expose
    private String type;

    // -----------------------------------------------------------------------------
    //
    //                          Public Methods
    //
    // -----------------------------------------------------------------------------

    public Prize() {

    }

    public float getAmount() {
      return amount;
    }

    public String getType() {
      return type;
    }

    // -----------------------------------------------------------------------------
    //
    //                           Parcelable Methods
    //
    // -----------------------------------------------------------------------------

    protected Prize(Parcel in) {
      // Same order as writeToParcel: the float first, then the type string.
      amount = in.readFloat();
      type = in.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeFloat(amount);
      dest.writeString(type);
    }
  }

  /**
   * Only state is set; id and every other field stay null.
   */
  public static Trophy createClaimTrophy() {
    Trophy t = new Trophy();
    t.state = "CLAIMED";
    return t;
  }

  @Expose
  private String id;

  @Expose
  private String name;

  @Expose
  private String description;

  @Expose
  private Prize prize;

  @Expose
  private String picture_url;

  @Expose
  private Integer progress;

  @Expose
  private Integer goal;

  @Expose
  private Integer level;

  @Expose
  private String state;

  // -----------------------------------------------------------------------------
  //
  //                          Public Methods
  //
  // -----------------------------------------------------------------------------

  public Trophy() {

  }

  public String getDescription() {
    return description;
  }

  public Integer getGoal() {
    return goal;
  }

  public String getId() {
    return id;
  }

  public Integer getLevel() {
    return level;
  }

  public String getName() {
    return name;
  }

  public String getPictureUrl() {
    return picture_url;
  }

  public Prize getPrize() {
    return prize;
  }

  public Integer getProgress() {
    return progress;
  }

  public String getState() {
    return state;
  }

  /**
   * Calling equalsIgnoreCase on the constant means a null state returns false rather than
   * throwing, and "awarded" in any case matches.
   */
  public boolean isAwarded() {
    return "AWARDED".equalsIgnoreCase(getState());
  }

  public boolean isClaimed() {
    return "CLAIMED".equalsIgnoreCase(getState());
  }

  // -----------------------------------------------------------------------------
  //
  //                           Parcelable Methods
  //
  // -----------------------------------------------------------------------------

  protected Trophy(Parcel in) {
    id = in.readString();
    name = in.readString();
    description = in.readString();
    // Needs Prize's class loader to resolve the class name that writeParcelable stored; a null
    // prize written on the other side reads back as null.
    prize = in.readParcelable(Prize.class.getClassLoader());
    picture_url = in.readString();
    // progress, goal and level are boxed Integers, so readValue keeps a null as null instead of
    // turning it into 0.
    progress = (Integer) in.readValue(Integer.class.getClassLoader());
    goal = (Integer) in.readValue(Integer.class.getClassLoader());
    level = (Integer) in.readValue(Integer.class.getClassLoader());
    state = in.readString();
  }

  public static final Creator<Trophy> CREATOR = new Creator<Trophy>() {
    public Trophy createFromParcel(Parcel in) {
      return new Trophy(in);
    }

    public Trophy[] newArray(int size) {
      return new Trophy[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(description);
    // Writes the Prize's class name followed by its own fields, so Prize.writeToParcel runs nested
    // inside this call.
    dest.writeParcelable(prize, 0);
    dest.writeString(picture_url);
    dest.writeValue(progress);
    dest.writeValue(goal);
    dest.writeValue(level);
    dest.writeString(state);
  }
}
