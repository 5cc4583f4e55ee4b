/*
 * Fills the title and subtitle of a match row after the base bind. A match not in the PENDING
 * category shows as the user's turn with the opponent's score. Otherwise it shows as awaiting,
 * with the user's own score.
 */
package com.lanravo.stream;

import android.view.View;
import android.widget.ImageButton;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;

public class PendingTurnViewHolder extends MatchStreamItemViewHolder {

	public interface MatchListener {
		void launchMatch( Match match );
	}

	ImageButton accept;
	MatchListener listener;

	public PendingTurnViewHolder( View view, MatchListener listener ) {
		super( view );
		this.listener = listener;
		accept = ViewUtils.byId( view, R.id.accept );
	}

	@Override
	public void bind( int position, AdapterItem item ) {

		super.bind( position, item );
		MatchStreamItem mItem = (MatchStreamItem) item;

		if (mUser != null) {

			if (!"PENDING".equals( mItem.match.getCategory() )) {
				title.setText( R.string.skz_your_turn );
				// Only the first player who is not the signed-in user supplies the score.
				for (Player match : mItem.match.getPlayers()) {
					if (!match.getUserId().equals( mUser.getId() )) {
						setSubtitle( R.string.skz_their_score, match.getScore() );
						break;
					}
				}
			} else {
				title.setText( R.string.skz_awaiting );
				// getUser may delete a duplicate player row from the local database before the
				// score is read.
				setSubtitle( R.string.skz_your_score, getUser( mItem ).getScore() );
			}

			accept.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
				}
			} );
		}
	}
}
