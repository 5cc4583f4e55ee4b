/*
 * Models one leaderboard from the API: type, state, start and end times as strings, prizes, top
 * players, the caller's own entry and lock status, with nested Player and Prize types for the
 * entries. Gson fills the @Expose fields. Timestamps are parsed lazily into cached Date fields
 * through a shared UTC parser. Parceling writes the raw fields plus those cached dates, so a date
 * already parsed survives the round trip. getPlaceString turns a rank into ordinal text using a
 * string array loaded once.
 */
package com.lanravo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lanravo.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Model class used to represent the leaderboard data returned from the Lanravo API.
 */
@SuppressWarnings("unused")
public class Leaderboard implements Parcelable {

  /**
   * The pattern has no zone suffix, and parse with a ParsePosition stops where the pattern ends,
   * so any trailing zone marker in the text is left unread rather than rejected.
   */
  public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
  static {
    PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public static final Parcelable.Creator<Leaderboard> CREATOR = new Parcelable.Creator<Leaderboard>() {
    @Override
    public Leaderboard createFromParcel(Parcel in) {
      Leaderboard leaderboard = new Leaderboard();

      leaderboard.id = in.readString();
      leaderboard.type = in.readString();
      leaderboard.state = in.readString();
      leaderboard.starts_at = in.readString();
      leaderboard.ends_at = in.readString();
      // Fills the empty lists created by the field initializers; the order here must match the
      // writeTypedList calls in writeToParcel.
      in.readTypedList(leaderboard.prizes, Prize.CREATOR);
      in.readTypedList(leaderboard.top_players, Player.CREATOR);
      leaderboard.player = in.readParcelable(Player.class.getClassLoader());
      leaderboard.num_players = in.readInt();
      leaderboard.games_to_unlock = in.readInt();
      leaderboard.locked = in.readByte() != 0;

      // -1 marks a date that had not been parsed when written; it comes back as null, so the
      // getter parses the string again on demand.
      long startsAt = in.readLong();
      leaderboard.startsAtDate = startsAt == -1 ? null : new Date(startsAt);

      long endsAt = in.readLong();
      leaderboard.endsAtDate = endsAt == -1 ? null : new Date(endsAt);

      leaderboard.total_prizes = in.readFloat();
      return leaderboard;
    }

    @Override
    public Leaderboard[] newArray(int size) {
      return new Leaderboard[size];
    }
  };

  /**
   * Ordinal suffixes loaded from resources on the first getPlaceString call and reused by all
   * later calls.
   */
  static String[] sRankOrdinals = null;

  @Expose
  private String id;

  @Expose
  private String type;

  @Expose
  private String state;

  @Expose
  private String starts_at;

  @Expose
  private String ends_at;

  private Date startsAtDate;

  private Date endsAtDate;

  @Expose
  private List<Prize> prizes = new ArrayList<>();

  @Expose
  private List<Player> top_players = new ArrayList<>();

  @Expose
  private Player player;

  @Expose
  private int num_players;

  @Expose
  private int games_to_unlock;

  @Expose
  private boolean locked;

  @Expose
  private float total_prizes;

  public Leaderboard() {
  }

  public boolean isCash() {
    return "CASH".equals(type);
  }

  public boolean isZ() {
    return "Z".equals(type);
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getState() {
    return state;
  }

  /**
   * Gets the date parsed into UTC.
   */
  public Date getStartsAt() {
    if (startsAtDate == null) {
      // With a ParsePosition, parse returns null instead of throwing when the text does not match,
      // so an unparsable value is retried on every call.
      startsAtDate = PARSER.parse(starts_at, new ParsePosition(0));
    }
    return startsAtDate;
  }

  /**
   * Gets the date parsed into UTC.
   */
  public Date getEndsAt() {
    if (endsAtDate == null) {
      endsAtDate = PARSER.parse(ends_at, new ParsePosition(0));
    }
    return endsAtDate;
  }

  public List<Prize> getPrizes() {
    return prizes;
  }

  public List<Player> getTopPlayers() {
    return top_players;
  }

  public Player getPlayer() {
    return player;
  }

  public int getNumPlayers() {
    return num_players;
  }

  public int getGamesToUnlock() {
    return games_to_unlock;
  }

  public boolean isLocked() {
    return locked;
  }

  public float getTotalPrizes() {
    return total_prizes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(type);
    dest.writeString(state);
    dest.writeString(starts_at);
    dest.writeString(ends_at);
    dest.writeTypedList(prizes);
    dest.writeTypedList(top_players);
    dest.writeParcelable(player, flags);
    dest.writeInt(num_players);
    dest.writeInt(games_to_unlock);
    dest.writeByte((byte) (locked ? 1 : 0));
    // Writes the cached Date as epoch milliseconds only if a getter has already parsed it;
    // otherwise it writes -1, which CREATOR turns back into null.
    dest.writeLong(startsAtDate != null ? startsAtDate.getTime() : -1);
    dest.writeLong(endsAtDate != null ? endsAtDate.getTime() : -1);
    dest.writeFloat(total_prizes);
  }

  /**
   * Converts the place integer value (1, 2, 3) into a string (1st, 2nd, 3rd).
   *
   * @param context The context.
   * @param place   The place value.
   * @return A string representation of the place value.
   */
  public static String getPlaceString(Context context, int place) {
    // Loaded lazily because a Context is needed to reach resources; the first caller's context
    // supplies the array for all later calls.
    if (sRankOrdinals == null) {
      sRankOrdinals = context.getResources().getStringArray(R.array.skz_leader_rank_ordinals);
    }
    String string = Integer.toString(place);
    // Places of 100 and up get no suffix, so 101 returns "101".
    if (place < 100) {
      // 11, 12 and 13 take entry 0 instead of the entries for last digits 1 to 3, so 12 uses entry
      // 0 while 22 uses entry 2.
      if (place >= 11 && place <= 13) {
        string = string + sRankOrdinals[0];
      } else {
        // The last digit picks the suffix: digits 1 to 3 map to entries 1 to 3, and 0 or 4 to 9
        // fall back to entry 0. For example, 41 uses index 1 and 47 uses index 0, so the array
        // must hold at least four entries.
        int i = place % 10;
        if (i < 4) {
          string = string + sRankOrdinals[i];
        } else {
          string = string + sRankOrdinals[0];
        }
      }
    }
    return string;
  }

  @Override
  public String toString() {
    // Lock text appears only when locked, with the games still needed, e.g. "LOCKED (3)".
    return String.format("[%s] %s: %s %s",
        id,
        type,
        state,
        locked ? "LOCKED (" + games_to_unlock + ')' : "");
  }

  /**
   * One ranked entry on a leaderboard. Ordering, equality and hash all use place alone, so two
   * different players sharing a place count as equal and collapse to one in a HashSet.
   */
  public static class Player implements Parcelable, Comparable<Player> {
    @Expose
    private String id;

    @Expose
    private String user_id;

    @Expose
    private String name;

    @Expose
    private String picture_url;

    @Expose
    private String flag_url;

    @Expose
    private int place;

    @Expose
    private float winnings;

    @Expose
    private String updated_at;

    public Player() {
    }

    public String getId() {
      return id;
    }

    public String getUserId() {
      return user_id;
    }

    public String getName() {
      return name;
    }

    public String getPictureUrl() {
      return picture_url;
    }

    public String getFlagUrl() {
      return flag_url;
    }

    public int getPlace() {
      return place;
    }

    protected void setPlace(int place) {
      this.place = place;
    }

    public float getWinnings() {
      return winnings;
    }

    public String getUpdatedDate() {
      return updated_at;
    }

    @Override
    public int compareTo(Player rhs) {
      // Sorts by ascending place, so place 1 comes first.
      return Integer.valueOf(place).compareTo(rhs.getPlace());
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(id);
      dest.writeString(user_id);
      dest.writeString(name);
      dest.writeString(picture_url);
      dest.writeString(flag_url);
      dest.writeInt(place);
      dest.writeFloat(winnings);
      dest.writeString(updated_at);
    }

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
      @Override
      public Player createFromParcel(Parcel in) {
        Player player = new Player();

        player.id = in.readString();
        player.user_id = in.readString();
        player.name = in.readString();
        player.picture_url = in.readString();
        player.flag_url = in.readString();
        player.place = in.readInt();
        player.winnings = in.readFloat();
        player.updated_at = in.readString();

        return player;
      }

      @Override
      public Player[] newArray(int size) {
        return new Player[size];
      }
    };

    @Override
    public boolean equals(Object o) {
      boolean equals = o == this;
      if (!equals) {
        if (o == null || !(o instanceof Player)) {
          equals = false;
        } else {
          Player other = (Player) o;
          equals = place == other.place;
        }
      }
      return equals;
    }

    @Override
    public int hashCode() {
      return place;
    }

    @Override
    public String toString() {
      return String.format("[%s] %s: %.2f (%d) %s",
          user_id,
          name,
          winnings,
          place,
          updated_at);
    }
  }

  /**
   * The amount paid for one place, parceled as place then amount.
   */
  public static class Prize implements Parcelable {

    @Expose
    private int place;

    @Expose
    private float amount;

    public Prize() {
    }

    public int getPlace() {
      return place;
    }

    public float getAmount() {
      return amount;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(place);
      dest.writeFloat(amount);
    }

    public static final Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
      @Override
      public Prize createFromParcel(Parcel in) {
        Prize prize = new Prize();

        prize.place = in.readInt();
        prize.amount = in.readFloat();

        return prize;
      }

      @Override
      public Prize[] newArray(int size) {
        return new Prize[size];
      }
    };
  }
}
