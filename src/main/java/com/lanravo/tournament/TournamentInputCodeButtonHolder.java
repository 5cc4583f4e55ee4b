/*
 * Holder for the button that lets the user enter a tournament by code. A click calls the
 * listener's inputTournamentCode.
 */
package com.lanravo.tournament;

import android.view.View;
import android.widget.Button;

import com.lanravo.R;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;

public class TournamentInputCodeButtonHolder extends TournamentAdapter.TournamentListViewHolder {

  private Button mButton;

  public TournamentInputCodeButtonHolder(
      View itemView, final TournamentAdapter.TournamentListener listener) {
    super(itemView);

    mButton = (Button) ViewUtils.byId(itemView, R.id.tournament_select_by_code);

    // Set the onClick for the select by code button if we have a listener
    if (listener != null && mButton != null) {
      mButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.inputTournamentCode();
        }
      });
    }
  }

  /**
   * The click handler is set once in the constructor and the row shows no item data, so binding
   * has nothing to do.
   */
  @Override
  public void bind(AdapterItem item) {
  }
}
