/*
 * Shows a cancelled or declined-rematch match in the match stream, with a collapsed row and an
 * expandable details panel. bind sets the title and the flagged subtitle. onToggle swaps the row
 * and panel visibility and, on expanding, fills the panel from the match. It then asks the API for
 * the tournament so the panel can show its cash or Z fee. The details layout is set and inflated
 * once in the constructor.
 */
package com.lanravo.stream;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.util.DateUtils;
import com.lanravo.util.FontManager;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;

import java.util.List;

import retrofit.LanravoError;

public class CancelledViewHolder extends MatchStreamItemViewHolder
        implements MatchStreamItemViewHolder.ToggleListener.Callback {

    View details;

    public CancelledViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();

        setDetailsView(R.layout.stream_cancelled_expandable_frame);
        details = inflateDetails();
    }

    @Override
    public void bind(int position, AdapterItem item) {
        super.bind(position, item);

        // The cancelled title is set first and replaced only when the item is a rematch; the null
        // check guards the cast to MatchStreamItem.
        title.setText(R.string.skz_cancelled);
        //check if rematch
        if(null != item && ((MatchStreamItem)item).match.isRematch()) {
            title.setText(R.string.skz_match_stream_rematch_declined);
        }
        subtitle.setText(R.string.skz_cancelled_subtitle);
        // Puts the flag icon on the left side of the subtitle, with no top, right or bottom
        // drawables.
        subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flag, 0, 0, 0);
    }

    @Override
    public void onToggle(boolean flipped, MatchStreamItem item) {
        // Expanding hides the collapsed row and loads the details. Collapsing only swaps
        // visibility back, and every expand repeats the tournament request.
        ViewUtils.show(this.item, !flipped);
        ViewUtils.show(expandable, flipped);
        if (flipped)
            setupDetails(item);
    }

    @Override
    public void setAvatar(MatchStreamItem item) {
        avatar.setImageResource(R.drawable.avatar_cancelled);
    }

    /*
     * Fills the expanded details of a match with players and loads the tournament fees
     */
    public void setupDetails(MatchStreamItem item) {
        TextView title = ViewUtils.byId(itemView, R.id.title_match_type);
        final TextView prize = ViewUtils.byId(itemView, R.id.prize);
        final ImageView prizeZ = ViewUtils.byId(itemView, R.id.view_prize_z);

        List<Player> players = item.match.getPlayers();
        // With no players, nothing in the panel is filled, including the date, id, title and fees.
        if(players.size() != 0) {
            for(Player player : players) {
                AvatarImageView avatarImage = ViewUtils.byId(itemView, R.id.skz_cancelled_match_detail_avatar);
                avatarImage.setPlayerIdAndAvatar(player.getUserId(), player.getAvailableThumbnailUrl());
            }
            TextView date = ViewUtils.byId(itemView, R.id.date);
            date.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), DateUtils.toCurrentSystemDateFormat(mContext, item.match.getFinishedAt())));
            TextView id = ViewUtils.byId(itemView, R.id.id);
            id.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), item.match.getId()));
            title.setText(abbreviateTitle(item.match.getName()));
            title.setAllCaps(true);

            // The callback takes the root view's context as a FragmentActivity, so that context
            // must be one or the cast throws.
            ApiClient.getInstance(root.getContext()).api().getTournament(item.match.getTournamentId(), new LanravoCallback((FragmentActivity) root.getContext(), false) {

                public void onTournament(Tournament tournament) {
                    TextView fee = ViewUtils.byId(itemView, R.id.fee);
                    // Cash tournaments hide the Z icon and show the fee as dollars with two
                    // decimals; for example, a fee of 2.5 shows as $2.50.
                    if (tournament.isCash()) {
                        // prize and prizeZ are null-checked but fee is not, so the layout must
                        // contain the fee view.
                        if (prizeZ != null)
                            prizeZ.setVisibility(View.GONE);
                        if (prize != null)
                            prize.setText(FontManager.cashSpan(itemView.getContext(), String.format("$%.2f", tournament.getCashFee())));
                        fee.setText(itemView.getContext().getString(R.string.skz_match_stream_pending_cash, tournament.getCashFee()));
                    } else {
                        if (prizeZ != null)
                            prizeZ.setVisibility(View.VISIBLE);
                        if (prize != null)
                            prize.setText(FontManager.zSpan(itemView.getContext(), String.valueOf(tournament.getZFee())));
                        fee.setText(FontManager.instance(itemView.getContext()).changeZStringToZSymbol(itemView.getContext().getString(R.string.skz_match_stream_pending_z, tournament.getZFee())));
                    }
                }

                @Override
                public void failure(LanravoError e) {
                    // Failures are only logged, leaving the prize and fee views as they were.
                    Timber.d("GetTournament: %s", e);
                }

                @Override
                public void success(Object o) {
                    // Routes the untyped success payload to onTournament, which assumes the
                    // response is a Tournament.
                    onTournament((Tournament) o);
                }
            });
        }
    }
}
