/*
 * Parcelable model for a tournament card row, holding one Tournament plus text copied from its
 * category. One constructor copies the category's type, name, description and highlight. The other
 * marks a tournament reached by code with type "CODE", an empty name and description, and no
 * highlight. The private Parcel constructor, reached through CREATOR, rebuilds the same fields.
 */
package com.lanravo.tournament;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.widget.AdapterItem;

public class TournamentItem implements AdapterItem {

  public final String categoryDescription;
  public final String categoryName;
  public final String categoryType;
  public final String highlightText;
  public final Tournament tournament;

  private TournamentItem(Parcel p) {
    categoryType = p.readString();
    categoryName = p.readString();
    categoryDescription = p.readString();
    highlightText = p.readString();
    // Reads the fields in the order writeToParcel wrote them. The Tournament is read with its own
    // class's loader so readValue can rebuild it.
    tournament = (Tournament) p.readValue(Tournament.class.getClassLoader());
  }

  public TournamentItem(TournamentCategory category, Tournament tournament) {
    categoryType = category.getType();
    categoryName = category.getName();
    categoryDescription = category.getDescription();
    highlightText = category.getHighlightText();
    this.tournament = tournament;
  }

  public TournamentItem(Tournament tournament) {
    categoryType = "CODE";
    categoryName = "";
    categoryDescription = "";
    highlightText = null;
    this.tournament = tournament;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getCategoryDescription() {
    return categoryDescription;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public String getCategoryType() {
    return categoryType;
  }

  public String getHighlightText() {
    return highlightText;
  }

  @Override
  public int getViewType() {
    return TournamentAdapter.TOURNAMENT_ITEM_TYPE;
  }

  @Override
  public void writeToParcel(Parcel d, int flags) {
    d.writeString(categoryType);
    d.writeString(categoryName);
    d.writeString(categoryDescription);
    d.writeString(highlightText);
    // writeValue needs Tournament to be a type Parcel can write, such as a Parcelable or
    // Serializable.
    d.writeValue(tournament);
  }

  public static final Parcelable.Creator<TournamentItem> CREATOR = new Parcelable.Creator<TournamentItem>() {

    public TournamentItem createFromParcelItem(Parcel p) {
      return new TournamentItem(p);
    }

    public TournamentItem[] createItemArray(int size) {
      return new TournamentItem[size];
    }

    // createFromParcel and newArray, which Parcel calls, forward to the helper methods above.
    @Override
    public TournamentItem createFromParcel(Parcel p) {
      return createFromParcelItem(p);
    }

    @Override
    public TournamentItem[] newArray(int size) {
      return createItemArray(size);
    }
  };
}
