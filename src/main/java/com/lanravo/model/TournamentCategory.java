/*
 * Groups tournaments under a named category with a description, type and highlight text. It
 * carries them across a Parcel by handing each tournament to Tournament.CREATOR. Its only
 * constructor reads from a Parcel, and its fields carry Gson's @Expose marker.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class TournamentCategory implements Parcelable, Comparable<TournamentCategory> {

    /**
     * Reads in writeToParcel's order. tournaments starts as a fresh ArrayList that readTypedList
     * fills, so it is non-null here.
     */
    private TournamentCategory(Parcel in) {
        name = in.readString();
        description = in.readString();
        type = in.readString();
        highlight_text = in.readString();
        tournaments = new ArrayList<Tournament>();
        in.readTypedList(tournaments, Tournament.CREATOR);

    }

    @Expose
    private String name;

    @Expose
    private String description;

    @Expose
    @io.app.annotations.Alias
    private String type;

    @Expose
    private String highlight_text;

    @Expose
    private List<Tournament> tournaments;

    public String getDescription() {
        return description;
    }

    public String getHighlightText() {
        return highlight_text;
    }

    public String getName() {
        return name;
    }

    public List<Tournament> getTournaments() {
        return tournaments;
    }

    public String getType() {
        return type;
    }

    /**
     * Sorts in descending order of name, because it compares the other category's name against
     * this one. With names A and B, B sorts first.
     */
    @Override
    public int compareTo(TournamentCategory another) {
        return another.getName().compareTo(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(description);
        out.writeString(type);
        out.writeString(highlight_text);
        out.writeTypedList(tournaments);
    }

    public static Parcelable.Creator<TournamentCategory> CREATOR = new Parcelable.Creator<TournamentCategory>() {
        public TournamentCategory newTournamentCategory(Parcel in) {
            return new TournamentCategory(in);
        }

        public TournamentCategory[] newTournamentCategoryArray(int size) {
            return new TournamentCategory[size];
        }

        public TournamentCategory createFromParcel(Parcel in) {
            return newTournamentCategory(in);
        }

        public TournamentCategory[] newArray(int size) {
            return newTournamentCategoryArray(size);
        }
    };
}
