/*
 * Represents one player's entry in a match: identity, display data, score, placing, prizes, state
 * and outcome, tied to a match through a local row id, the match's remote id and a uuid. Instances
 * arrive from the React Native bridge as ReadableMap entries, from Gson through the @Expose
 * fields, or from a Parcel, and setMatch later fills in the match link and uuid. Ordering,
 * equality and hashing use only position, so players sort by finishing place and two players with
 * the same position count as equal. The state and outcome predicates compare against fixed
 * upper-case strings.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

import io.app.annotations.Alias;
import io.database.RowModel;

import java.util.ArrayList;
import java.util.UUID;

@Alias(names = {"matchRemoteId", "uuid"})
public class Player extends RowModel implements Parcelable, Comparable<Player> {

    private String uuid;
    private long matchLocalId;
    private String matchRemoteId;
    @Expose
    private String id;
    @Expose
    private String userId;
    @Expose
    private String name;
    @Expose
    private String avatarUrl;
    @Expose
    private String flagUrl;
    @Expose
    private double score;
    @Expose
    private double bestScore;
    @Expose
    private int position;
    @Expose
    private double cashPrize;
    @Expose
    private int zPrize;
    @Expose
    private int ticketzPrize;
    @Expose
    private String shoutout;
    @Expose
    private String state;
    @Expose
    private String entryId;
    @Expose
    private String replayUrl;
    @Expose
    private String outcome;
    @Expose
    private String thumbnailUrl;

    public Player() {
    }

    protected Player(ReadableMap map) {
        this.uuid = map.getString("uuid");
        // Bridge numbers arrive as doubles, so the value is read with getDouble and the cast drops
        // any fraction, e.g. 12.0 becomes 12.
        this.matchLocalId = (long) map.getDouble("matchLocalId");
        this.matchRemoteId = map.getString("matchRemoteId");

        this.id = map.getString("id");
        this.userId = map.getString("userId");
        this.name = map.getString("name");
        this.avatarUrl = map.getString("avatarUrl");
        this.flagUrl = map.getString("flagUrl");
        this.score = map.getDouble("score");
        this.bestScore = map.getDouble("bestScore");
        this.position = map.getInt("position");
        this.cashPrize = map.getDouble("cashPrize");
        this.zPrize = map.getInt("zPrize");
        this.ticketzPrize = map.getInt("ticketzPrize");
        this.shoutout = map.getString("shoutout");
        this.state = map.getString("state");
        this.entryId = map.getString("entryId");
        this.outcome = map.getString("outcome");

        this.replayUrl = map.getString("replayUrl");
        this.thumbnailUrl = map.getString("thumbnailUrl");
    }

    // Reads the twenty fields in exactly the order writeToParcel writes them; adding or moving a
    // field must change both methods together or every later value shifts.
    protected Player(Parcel in) {
        uuid = in.readString();
        matchLocalId = in.readLong();
        matchRemoteId = in.readString();

        id = in.readString();
        userId = in.readString();
        name = in.readString();
        avatarUrl = in.readString();
        flagUrl = in.readString();
        score = in.readDouble();
        bestScore = in.readDouble();
        position = in.readInt();
        cashPrize = in.readDouble();
        zPrize = in.readInt();
        ticketzPrize = in.readInt();
        shoutout = in.readString();
        state = in.readString();
        entryId = in.readString();
        replayUrl = in.readString();
        outcome = in.readString();
        thumbnailUrl = in.readString();
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    // Returns null for a null array and an empty list for an empty one; each element is built
    // through the ReadableMap constructor in index order.
    public static ArrayList<Player> createFromReadableArray(ReadableArray array) {
        ArrayList<Player> playerList = null;
        if(array != null) {
            playerList = new ArrayList<Player>();
            for(int i = 0; i < array.size(); i++) {
                Player player = new Player(array.getMap(i));
                playerList.add(player);
            }
        }
        return playerList;
    }

    public static Player createFromReadableMap(ReadableMap map) {
        Player newPlayer = null;
        if(map != null ) {
            newPlayer = new Player(map);
        }
        return newPlayer;
    }

    // Derives the uuid from the match: a live match gets a fresh random value on each call, while
    // any other match gets a name-based UUID from the bytes of the match id followed by the player
    // id, so the same pair yields the same uuid every time. For match id "m1" and player id "p7"
    // the input is "m1p7". The local and remote match ids are copied last, and newMatch must not
    // be null.
    public void setMatch(com.lanravo.model.Match newMatch) {
        if ("LIVE".equals(newMatch.getCategory())) {
            // Each live player gets a random uuid
            uuid = UUID.randomUUID().toString();
        } else {
            // nameUUIDFromBytes hashes the bytes with MD5 into a version 3 UUID; getBytes uses the
            // platform default charset.
            uuid = UUID.nameUUIDFromBytes((newMatch.getId() + id).getBytes()).toString();
        }
        matchLocalId = newMatch._id;
        matchRemoteId = newMatch.getId();
    }

    @Override
    public int compareTo(Player player) {
        return Integer.valueOf(position).compareTo(player.getPosition());
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o != null && o instanceof Player) {
                Player p = (Player) o;
                if ((position != p.position)) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return position;
    }

    // Falls back to the avatar URL only when the thumbnail is null; an empty thumbnail string is
    // returned as is.
    public String getAvailableThumbnailUrl() {
        if (getThumbnailUrl() == null) {
            return avatarUrl;
        } else {
            return thumbnailUrl;
        }
    }

    // Each state check is an exact, case-sensitive match and returns false when state is null.
    public boolean isFinished() {
        return "FINISHED".equals(getState());
    }

    public boolean isPending() {
        return "PENDING".equals(getState());
    }

    public boolean isStarted() {
        return "STARTED".equals(getState());
    }

    public boolean isAborted() {
        return "ABORTED".equals(getState());
    }

    // Outcome checks return false for a null outcome or any value other than the exact string.
    public boolean isTie() {
        return "DRAW".equals(outcome);
    }

    public boolean isWinner() {
        return "WIN".equals(outcome);
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public double getBestScore() {
        return bestScore;
    }

    public double getCashPrize() {
        return cashPrize;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchRemoteId;
    }

    public String getName() {
        return name;
    }

    public String getOutcome() {
        return outcome;
    }

    public int getPosition() {
        return position;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public double getScore() {
        return score;
    }

    public String getShoutout() {
        return shoutout;
    }

    public String getState() {
        return state;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getTicketzPrize() {
        return ticketzPrize;
    }

    public String getUserId() {
        return userId;
    }

    public int getZPrize() {
        return zPrize;
    }

    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setReplayUrl(String replayUrl) {
        this.replayUrl = replayUrl;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // Formats as name, id in brackets and position after '#', e.g. "Ann [42] #3"; a null name or
    // id prints as "null".
    @Override
    public String toString() {
        return "" + name + " [" + id + "] #" + position;
    }

    // The field order here is the wire format that the Parcel constructor reads back.
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uuid);
        parcel.writeLong(matchLocalId);
        parcel.writeString(matchRemoteId);
        parcel.writeString(id);
        parcel.writeString(userId);
        parcel.writeString(name);
        parcel.writeString(avatarUrl);
        parcel.writeString(flagUrl);
        parcel.writeDouble(score);
        parcel.writeDouble(bestScore);
        parcel.writeInt(position);
        parcel.writeDouble(cashPrize);
        parcel.writeInt(zPrize);
        parcel.writeInt(ticketzPrize);
        parcel.writeString(shoutout);
        parcel.writeString(state);
        parcel.writeString(entryId);
        parcel.writeString(replayUrl);
        parcel.writeString(outcome);
        parcel.writeString(thumbnailUrl);
    }
}
