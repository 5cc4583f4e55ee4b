/*
 * Binds a category header row. It sets the title and the type icon, and when the category has more
 * than one item it shows a "more" button and makes the whole row open the full category through
 * the listener.
 */
package com.lanravo.tournament;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;

public class TournamentHeaderViewHolder extends TournamentAdapter.TournamentListViewHolder {

  private TextView mTitle;
  private View mItemView;
  private Button mMoreButton;
  private TournamentAdapter.TournamentListener mMoreListener;
  private TournamentHeaderItem mItem;

  public TournamentHeaderViewHolder(View itemView, TournamentAdapter.TournamentListener listener) {
    super(itemView);
    mItemView = itemView;
    mMoreListener = listener;
    mTitle = (TextView) ViewUtils.byId(itemView, R.id.tournament_type);
    mMoreButton = (Button) ViewUtils.byId(itemView, R.id.btn_more_tournaments);
  }

  @Override
  public void bind(AdapterItem item) {
    mItem = (TournamentHeaderItem)item;
    mTitle.setText(mItem.name);
    mTitle.setCompoundDrawablesWithIntrinsicBounds(mItem.icon, 0, 0, 0);

    // The count includes the item already shown, so a count of 3 labels the button with 2 more.
    if (mItem.count > 1) {
      final Context context = itemView.getContext();
      final int moreCount = mItem.count - 1;
      mMoreButton.setText(context.getString(R.string.skz_more_tournaments, moreCount));
      mMoreButton.setVisibility(View.VISIBLE);
      if (mMoreListener != null) {
        mItemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The handler reads mItem at click time, so a recycled row reports the type of the
            // item it was last bound to.
            if (mItem != null) {
              mMoreListener.launchMore(mItem.type);
            }
          }
        });
      }
    } else {
      mMoreButton.setVisibility(View.GONE);
    }
  }
}
