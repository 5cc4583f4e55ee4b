/*
 * Models a user's public profile: name, avatar, join date, play and trophy counts, match history
 * strings and leaderboard data, filled by Gson from the @Expose fields. getJoinedDate parses the
 * joined string with the shared date-only PARSER and caches the Date. The CREATOR rebuilds an
 * instance through the default constructor and assigns each field directly, reading them in the
 * order writeToParcel writes them.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UserProfile implements Parcelable {
    public static final SimpleDateFormat PARSER =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    static {
        // Without UTC the default zone would apply, so a parsed date would mark local midnight
        // rather than midnight UTC.
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Expose
    private String id;
    @Expose
    private String username;
    @Expose
    private String joined;
    /**
     * Lazily filled cache for getJoinedDate; Gson does not fill it and it is not parceled.
     */
    private Date joinedDate;
    @Expose
    private String avatar_url;
    @Expose
    private String shoutout;
    /**
     * Counts are primitive ints, so missing JSON values read as 0.
     */
    @Expose
    private int total_games_played;
    @Expose
    private int trophies_earned;
    @Expose
    private int trophies_total;
    @Expose
    private String[] trophy_case;
    @Expose
    private int wins;
    @Expose
    private int win_streak;
    @Expose
    private String recent_match_history;
    @Expose
    private String pvp_match_history;
    @Expose
    private String flag_url;
    @Expose
    private LeaderboardInfo leaderboards;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getJoined() {
        return joined;
    }

    public Date getJoinedDate() {
        if (joinedDate == null) {
            // The ParsePosition overload returns null on unparsable text, and a null result is
            // retried on the next call. Text after the date is ignored, so a joined value carrying
            // a time of day parses to midnight UTC of that day.
            joinedDate = PARSER.parse(joined, new ParsePosition(0));
        }
        return joinedDate;
    }

    public String getAvatarUrl() {
        return avatar_url;
    }

    public String getShoutout() {
        return shoutout;
    }

    public int getTotalGamesPlayed() {
        return total_games_played;
    }

    public int getTrophiesEarned() {
        return trophies_earned;
    }

    public int getTrophiesTotal() {
        return trophies_total;
    }

    public String[] getTrophyCase() {
        // Returns the array held by this profile, so changes made by a caller show up here too.
        return trophy_case;
    }

    public int getWins() {
        return wins;
    }

    public int getWinStreak() {
        return win_streak;
    }

    public String getRecentMatchHistory() {
        return recent_match_history;
    }

    public String getPvpMatchHistory() {
        return pvp_match_history;
    }

    public String getFlagUrl() {
        return flag_url;
    }

    public LeaderboardInfo getLeaderboardInfo() {
        return leaderboards;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(joined);
        dest.writeString(avatar_url);
        dest.writeString(shoutout);
        dest.writeInt(total_games_played);
        dest.writeInt(trophies_earned);
        dest.writeInt(trophies_total);
        // writeStringArray stores the length first, using -1 for null, and createStringArray turns
        // that back into null.
        dest.writeStringArray(trophy_case);
        dest.writeInt(wins);
        dest.writeInt(win_streak);
        dest.writeString(recent_match_history);
        dest.writeString(pvp_match_history);
        dest.writeString(flag_url);
        dest.writeValue(leaderboards);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR =
            new Parcelable.Creator<UserProfile>() {

                public UserProfile createFromParcel(Parcel in) {
                    // joinedDate is not restored; getJoinedDate rebuilds it from joined on first
                    // use.
                    UserProfile profile = new UserProfile();
                    profile.id = in.readString();
                    profile.username = in.readString();
                    profile.joined = in.readString();
                    profile.avatar_url = in.readString();
                    profile.shoutout = in.readString();
                    profile.total_games_played = in.readInt();
                    profile.trophies_earned = in.readInt();
                    profile.trophies_total = in.readInt();
                    profile.trophy_case = in.createStringArray();
                    profile.wins = in.readInt();
                    profile.win_streak = in.readInt();
                    profile.recent_match_history = in.readString();
                    profile.pvp_match_history = in.readString();
                    profile.flag_url = in.readString();
                    // Must stay last, matching writeToParcel; readValue needs the class loader to
                    // resolve the type written there.
                    profile.leaderboards = (LeaderboardInfo) in.readValue(LeaderboardInfo.class.getClassLoader());
                    return profile;
                }

                public UserProfile[] newArray(int size) {
                    return new UserProfile[size];
                }
            };
}
