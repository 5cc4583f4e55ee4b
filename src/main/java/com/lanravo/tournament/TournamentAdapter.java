/*
 * Turns a list of AdapterItem objects into RecyclerView rows for a tournament list. Each item's
 * view type decides which layout onCreateViewHolder inflates and which TournamentListViewHolder
 * subclass wraps it. onBindViewHolder then passes the item at that position to the holder's bind.
 * One TournamentListener is shared by every holder that takes one.
 */
package com.lanravo.tournament;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Tournament;
import com.lanravo.widget.AbstractStateSavingAdapter;
import com.lanravo.widget.AdapterItem;

import java.util.Collection;

public class TournamentAdapter
extends AbstractStateSavingAdapter<AdapterItem, TournamentAdapter.TournamentListViewHolder> {

  /**
   * View type ids returned by each item's getViewType. They must stay distinct because
   * onCreateViewHolder switches on them, and any id it does not list gets a blank spacer.
   */
  public static final int HEADER_ITEM_TYPE = 0;
  public static final int MATCH_CODE_BUTTON = 10;
  public static final int HEADER_BOUNCY_ARROW = 20;
  public static final int TOURNAMENT_ITEM_TYPE = 4;
  public static final int SEPARATOR = 100; // see R.layout.spacer

  private final TournamentListener mTournamentListener;
  /**
   * When true, tournament cards are inflated and then stripped of their layout background.
   */
  private final boolean mHideCardBackground;

  @Override
  public void onBindViewHolder(TournamentListViewHolder viewHolder, int position) {
    // The holder was created for this item's view type, so each holder's bind can cast the item to
    // its own class.
    AdapterItem item = mItems.get(position);
    viewHolder.bind(item);
  }

  @Override
  public TournamentListViewHolder onCreateViewHolder(
      ViewGroup parent, int viewType) {
    TournamentListViewHolder viewHolder;

    switch (viewType) {
      case HEADER_ITEM_TYPE:
        View headerView = inflate(parent, R.layout.tournament_card_header);
        viewHolder = new TournamentHeaderViewHolder(headerView, mTournamentListener);
        break;
      case MATCH_CODE_BUTTON:
        View inputCodeView = inflate(parent, R.layout.tournament_select_by_id_button);
        viewHolder = new TournamentInputCodeButtonHolder(inputCodeView, mTournamentListener);
        break;
      case TOURNAMENT_ITEM_TYPE:
        View tournamentView = inflate(parent, R.layout.tournament_card);
        if (mHideCardBackground) {
          tournamentView.setBackgroundDrawable(null);
        }
        viewHolder = new TournamentViewHolder(tournamentView, mTournamentListener);
        break;

      case HEADER_BOUNCY_ARROW:
        View bouncyView = inflate(parent, R.layout.tournament_bouncy_arrow);
        viewHolder = new TournamentBouncyArrowHolder(bouncyView);
        break;

      case SEPARATOR:
      default:
        // Separator rows and any unlisted view type get a spacer whose bind does nothing, so
        // binding those rows never fails.
        viewHolder = new TournamentListViewHolder(inflate(parent, R.layout.spacer)) {
          @Override
          public void bind(AdapterItem item) {
            // No op.
          }
        };
    }
    return viewHolder;
  }

  public abstract static class TournamentListViewHolder extends RecyclerView.ViewHolder {

    public TournamentListViewHolder(View itemView) {
      super(itemView);
    }

    /**
     * Called on every bind of a recycled holder. Implementations cast the item to the class that
     * matches their view type.
     */
    public abstract void bind(AdapterItem item);
  }

  public interface TournamentListener {
    public void showSubscribeDialog(Tournament tournament);

    public void launchTournament(Tournament tournament);

    public void inputTournamentCode();

    public void launchMore(String categoryType);
  }

  // Constructors
  public TournamentAdapter(
      Collection<? extends AdapterItem> items, TournamentListener listener, boolean hideBackground) {
    super(items);
    mTournamentListener = listener;
    mHideCardBackground = hideBackground;
  }

  public TournamentAdapter(Bundle bundle, TournamentListener listener, boolean hideBackground) {
    // Same as the collection constructor, except that the superclass builds the item list from the
    // Bundle.
    super(bundle);
    mTournamentListener = listener;
    mHideCardBackground = hideBackground;
  }
}
