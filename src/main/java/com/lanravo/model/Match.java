/*
 * Describes one match: identity, tournament, timestamps, category and type, rematch flags, replay
 * link, a seen marker, players, rules, and random-number seed settings. It is built in one of
 * three ways: by Gson from the @Expose fields, from a React Native ReadableMap, or from a Parcel.
 * Timestamps stay as strings and are parsed lazily through a shared UTC parser into cached Dates.
 * Only some fields travel through the parcel, in an order that the Parcel constructor and
 * writeToParcel must keep identical.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

import io.app.annotations.Alias;
import io.database.RowModel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@Alias(names = "id")
@SuppressWarnings("unused")
public class Match extends RowModel implements Parcelable {
  /**
   * Creates a Match object from Parcel
   */
  public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
    @Override
    public Match createFromParcel(Parcel in) {
      return new Match(in);
    }

    @Override
    public Match[] newArray(int size) {
      return new Match[size];
    }
  };

  /**
   * Expects a literal trailing Z, so text without it fails to parse and the getter returns null.
   */
  public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
  static {
    PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Expose
  private long randomNumberSeed;

  @Expose
  long[] randomNumberSeeds;

  @Expose
  private String randomNumberStrategy;

  @Expose
  private Boolean recordReplay;

  private Date startedAtDate = null;
  private Date finishedAtDate = null;

  @Expose
  @Alias
  private String id;

  @Expose
  private String name;

  @Expose
  private String tournamentId;

  @Expose
  private String startedAt;

  @Expose
  private String finishedAt;

  @Expose
  private String category;

  @Expose
  private String type;

  @Expose
  private boolean canChallengeRematch;

  @Expose
  private boolean isRematch;

  @Expose
  private String replayUrl;

  private Boolean seen;
  
  @Expose
  private List<Player> players;
  
  protected Match(ReadableMap readableMap) {
    id = readableMap.getString("id");
    name = readableMap.getString("name");
    tournamentId = readableMap.getString("tournamentId");
    startedAt = readableMap.getString("startedAt");
    finishedAt = readableMap.getString("finishedAt");
    category = readableMap.getString("category");
    type = readableMap.getString("type");
    canChallengeRematch = readableMap.getBoolean("canChallengeRematch");
    isRematch = readableMap.getBoolean("isRematch");
    replayUrl = readableMap.getString("replayUrl");
    // The seen flag comes from the key seenVal. The seed, strategy and replay-recording fields are
    // not read from the map and keep their defaults.
    seen = readableMap.getBoolean("seenVal");
    players = Player.createFromReadableArray(readableMap.getArray("players"));
    rules = Tournament.Rule.createFromReadableArray(readableMap.getArray("rules"));
  }

  public static Match createFromReadableMap(ReadableMap readableMap) {
    // A null map yields null rather than an empty Match.
    return readableMap == null ? null : new Match(readableMap);
  }

  /**
   * Creates a Match object from Parcel
   * @param in parcel with match object
   */
  protected Match(Parcel in) {
    id = in.readString();
    name = in.readString();
    tournamentId = in.readString();
    startedAt = in.readString();
    finishedAt = in.readString();
    category = in.readString();
    type = in.readString();
    canChallengeRematch = in.readByte() != 0;
    isRematch = in.readByte() != 0;
    replayUrl = in.readString();
    byte tmpSeen = in.readByte();
    // Seen is stored in one byte with three states: 2 means null, 1 true and 0 false, matching
    // writeToParcel.
    seen = tmpSeen == 2 ? null : tmpSeen != 0;
    // A leading byte of 1 means a list follows; otherwise the list stays null rather than empty,
    // so absent and empty remain distinct.
    if (in.readByte() == 0x01) {
      players = new ArrayList<>();
      in.readList(players, Player.class.getClassLoader());
    } else {
      players = null;
    }

    if (in.readByte() == 0x01) {
      rules = new ArrayList<>();
      in.readList(rules, Tournament.Rule.class.getClassLoader());
    } else {
      rules = null;
    }
  }

  public Match() {

  }

  public boolean isStrategyMersenne() {
    return "MERSENNE".equals(randomNumberStrategy);
  }

  public long getRandomNumberSeed() {
    return randomNumberSeed;
  }
  
  public int[] getRandomNumberSeeds() {
    int[] ints = new int[randomNumberSeeds.length];
    for (int i = 0; i < ints.length; i++) {
      // Keeps only the low 32 bits of each seed, so 4294967295 becomes -1 and 4294967301 (2^32 +
      // 5) becomes 5.
      ints[i] = (int) (randomNumberSeeds[i] & 0xffffffffL);
    }
    return ints;
  }
  
  public Boolean getRecordReplay() {
    return recordReplay;
  }
  
  public String getId() {
    return id;
  }
  
  public String getTournamentId() {
    return tournamentId;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Gets the date parsed into UTC.
   */
  public Date getStartedAt() {
    // Parsing happens once. A failed parse leaves the cache null, so the next call tries again,
    // and a null string gives null.
    if (startedAtDate == null && startedAt != null) {
      startedAtDate = PARSER.parse(startedAt, new ParsePosition(0));
    }
    return startedAtDate;
  }
  
  /**
   * Gets the date parsed into UTC.
   */
  public Date getFinishedAt() {
    if (finishedAtDate == null && finishedAt != null) {
      finishedAtDate = PARSER.parse(finishedAt, new ParsePosition(0));
    }
    return finishedAtDate;
  }
  
  public String getCategory() {
    return category;
  }
  
  public String getType() {
    return type;
  }
  
  public boolean isCompleted() {
    return "COMPLETED".equals(getCategory());
  }
  
  public boolean isPending() {
    return "PENDING".equals(getCategory());
  }
  
  public boolean isLiveEvent() {
    return "UNLIMITED_ENTRY".equals(getType());
  }
  
  public boolean canChallengeRematch() {
    return canChallengeRematch;
  }

  public boolean isRematch() {
    return isRematch;
  }
  
  public String getReplayUrl() {
    return replayUrl;
  }
  
  public boolean hasBeenSeen() {
    // seen is null when the value was never set, which counts as not seen.
    return seen != null && seen;
  }
  
  public void setSeen() {
    seen = true;
  }
  
  public List<Player> getPlayers() {
    return players;
  }

  public void setPlayers(List<Player> players) {
    this.players = players;
  }

  public void addPlayer(Player player) {
    // Creates the list on first use, so a Match without players can still accept one.
    if (players == null) {
      players = new ArrayList<>();
    }
    this.players.add(player);
  }

  @Expose
  private List<Tournament.Rule> rules;
  public List<Tournament.Rule> getRules() {
    // When rules is null, each call returns a new empty list, so adding to it does not change this
    // Match.
    return rules != null ? rules : new ArrayList<Tournament.Rule>();
  }

  public Player getPlayerByUser(User user) {
    if (user != null && getPlayers() != null) {
      // getPlayers can be null, and so can a player's user id; either one is skipped.
      for (Player player : getPlayers()) {
        // Compares the player's user id with the user's id; the first player that matches is
        // returned.
        if (player.getUserId() != null && player.getUserId().equals(user.getId())) {
          return player;
        }
      }
    }
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes only identity, timestamp strings, flags, seen, players and rules. The seed, strategy,
    // replay-recording and cached Date fields are not written, so an unparceled Match holds their
    // defaults.
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(tournamentId);
    dest.writeString(startedAt);
    dest.writeString(finishedAt);
    dest.writeString(category);
    dest.writeString(type);
    dest.writeByte((byte) (canChallengeRematch ? 1 : 0));
    dest.writeByte((byte) (isRematch ? 1 : 0));
    dest.writeString(replayUrl);
    // Null is written as 2 so that the three-state Boolean survives the round trip.
    if (seen == null) {
      dest.writeByte((byte) (0x02));
    } else {
      dest.writeByte((byte) (seen ? 0x01 : 0x00));
    }
    if (players == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeList(players);
    }
    if (rules == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeList(rules);
    }
  }
  
  @Override
  public String toString() {
    return String.format("%s [%s:%s] %s", category, id, tournamentId, name);
  }
}
