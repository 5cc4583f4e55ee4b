/*
 * Holder for the bouncy-arrow row, which shows an item's highlight text and lifts its row above
 * neighbouring rows.
 */
package com.lanravo.tournament;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.lanravo.R;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.BouncyArrowItem;
import com.lanravo.widget.FontTextView;

public class TournamentBouncyArrowHolder extends TournamentAdapter.TournamentListViewHolder {

  private FontTextView highlightText;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public TournamentBouncyArrowHolder(View itemView) {
    super(itemView);

    highlightText = (FontTextView) ViewUtils.byId(
        itemView, R.id.tournament_catagory_highlight_text);

    // setZ exists only from API 21. Older versions reorder the view among its siblings instead, so
    // it still draws on top.
    if (Build.VERSION.SDK_INT >= 21) {
      itemView.setZ(1);
    } else {
      itemView.bringToFront();
    }
  }

  @Override
  public void bind(AdapterItem item) {
    BouncyArrowItem bouncyItem = (BouncyArrowItem)item;
    highlightText.setText(bouncyItem.getHighlightText());
  }
}
