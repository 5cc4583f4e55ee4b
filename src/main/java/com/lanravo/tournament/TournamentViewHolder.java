/*
 * Binds a TournamentItem to the card's four text views and routes taps to a
 * TournamentAdapter.TournamentListener. The click handler is attached once, in the constructor,
 * and reads whichever item bind stored last. That way the same handler serves every tournament the
 * recycled holder shows.
 */
package com.lanravo.tournament;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Tournament;
import com.lanravo.util.FontManager;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;

import java.util.Date;

/**
 * Holder for one tournament card: its category, name, entry fee and prize. A tap launches the
 * tournament, or, for a live event that has not started yet, offers to subscribe to it. With a
 * null listener the card does nothing.
 */
public class TournamentViewHolder extends TournamentAdapter.TournamentListViewHolder {

    private final TextView mCategory;
    private final TextView mName;
    private final TextView mFee;
    private final TextView mPrize;
    /**
     * Set by bind; it is the only state the click handler shares with the rest of the holder.
     */
    private TournamentItem mItem;

    public TournamentViewHolder(View itemView, final TournamentAdapter.TournamentListener listener) {
        super(itemView);
        mCategory = ViewUtils.byId(itemView, R.id.skz_tournament_card_category);
        mName = ViewUtils.byId(itemView, R.id.skz_tournament_card_name);
        mFee = ViewUtils.byId(itemView, R.id.skz_tournament_card_fee);
        mPrize = ViewUtils.byId(itemView, R.id.skz_tournament_card_prize);
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item bound last, as the holder is recycled.
                    Tournament tournament = mItem.tournament;
                    if (isUpcomingLiveEvent(tournament)) {
                        listener.showSubscribeDialog(tournament);
                    } else {
                        listener.launchTournament(tournament);
                    }
                }
            });
        }
    }

    @Override
    public void bind(AdapterItem item) {
        mItem = (TournamentItem) item;
        Tournament tournament = mItem.tournament;
        Context context = itemView.getContext();
        mCategory.setText(mItem.getCategoryName());
        mName.setText(tournament.getName());
        // Cash tournaments show the cash fee and the total cash prize, and any other tournament is
        // shown with Z amounts. Only the Z fee string goes through FontManager's
        // changeZStringToZSymbol before display; the Z prize text is set as formatted.
        if (tournament.isCash()) {
            mFee.setText(context.getString(R.string.skz_vs_fee_cash_fmt, tournament.getCashFee()));
            mPrize.setText(context.getString(R.string.skz_tournament_cash_prize_double, tournament.getTotalCashPrize()));
        } else {
            mFee.setText(FontManager.instance(context).changeZStringToZSymbol(
                    context.getString(R.string.skz_vs_fee_z_fmt, tournament.getZFee())));
            mPrize.setText(context.getString(R.string.skz_tournament_z_prize, tournament.getTotalZPrize()));
        }
    }

    /**
     * True only for a live event whose start date is known and strictly later than now. A start
     * one hour ahead offers the subscription, while a start already past, equal to now, or null
     * sends the tap to launchTournament.
     */
    private static boolean isUpcomingLiveEvent(Tournament tournament) {
        if (!tournament.isLiveEvent()) {
            return false;
        }
        Date start = tournament.getLiveEvent().getStartDate();
        return start != null && start.after(new Date());
    }
}
