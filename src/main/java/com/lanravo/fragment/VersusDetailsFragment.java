/*
 * Shows one tournament's details in an overlay dialog: a bold-labelled description, the player
 * limit, the entry fee, the headline prize and a row for each prize position. newInstance stores
 * the Tournament in the arguments, onCreate reads it back into mTournament, and onCreateView
 * builds every view from it. The fee and prize views follow one of three branches: cash, custom
 * prize, or the z amounts. The close button does not dismiss the dialog itself; it asks the parent
 * VersusFragment to hide it.
 */
package com.lanravo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Tournament;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.NumberUtils;
import com.lanravo.widget.FontTextView;

import java.util.Collections;

public class VersusDetailsFragment extends OverlayDialogFragment {

    /**
     * Bundle key for the parcelled Tournament; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_TOURNAMENT = ".tournament";

    /**
     * Set in onCreate from the arguments; onCreateView depends on it being non-null.
     */
    private Tournament mTournament;

    public static VersusDetailsFragment  newInstance(Tournament tournament) {

        VersusDetailsFragment fragment = new VersusDetailsFragment();
        // Arguments must exist before onCreate runs, because onCreate reads the tournament from
        // them without a null check.
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(ARG_TOURNAMENT, tournament);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists by this point, so its enter and exit animation style can be set
        // here.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTournament = getArguments().getParcelable(ARG_TOURNAMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.fragment_versus_details, container, false);

        byIdWithClick(root, R.id.btn_details_close, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Assumes this fragment is a child of a VersusFragment; any other host makes this
                // cast throw.
                final VersusFragment fragment = (VersusFragment) getParentFragment();
                fragment.hideDetails();
            }
        });

        final TextView descView = (TextView) byId(root, R.id.skz_match_desc);
        final SpannableStringBuilder spanBuilder = new SpannableStringBuilder(getString(R.string.skz_match_description));

        // The bold span covers only the label. It uses SPAN_EXCLUSIVE_EXCLUSIVE, so the
        // description appended after it is not bolded.
        spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spanBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.append(" ")
                .append(mTournament.getDescription());
        descView.setText(spanBuilder);

        TextView gameTypeView = (TextView) byId(root, R.id.skz_game_type);

        // Integer.MAX_VALUE marks a tournament with no player limit; any other value is formatted
        // into the players string.
        if (mTournament.getMaxPlayers() == Integer.MAX_VALUE) {
            gameTypeView.setText(R.string.skz_vs_unlimited_players);
        } else {
            gameTypeView.setText(getString(R.string.skz_vs_players, mTournament.getMaxPlayers()));
        }

        final FontTextView tvFee = (FontTextView) byId(root, R.id.skz_game_fee);
        final AutoResizeTextView tvPrize = (AutoResizeTextView) byId(root, R.id.skz_vs_prize);

        if (tvFee != null) {
            // Cash tournaments without a custom prize show a cash fee and the total cash prize. A
            // custom prize takes the next branch even when the tournament is cash.
            if (mTournament.isCash() && !mTournament.isCustomPrize()) {
                // For a live event with at least one ticket offer, the fee shows the event's
                // entries instead of the cash fee.
                if(mTournament.isLiveEvent() && mTournament.getLiveEvent().getTicket_offers().size() > 0) {
                    tvFee.setText(" " + mTournament.getLiveEvent().getEntries());
                } else {
                    tvFee.setText(" " + getString(R.string.skz_tournament_cash_prize_double, mTournament.getCashFee()));
                }

                if (tvPrize != null) {
                    tvPrize.setText(getString(R.string.skz_tournament_cash_prize_double, mTournament.getTotalCashPrize()));
                    tvPrize.setGradient(R.array.cash_gradient_colors);
                }
            } else if (mTournament.isCustomPrize()) {
                tvFee.setText(" " + getString(R.string.skz_tournament_cash_prize_double, mTournament.getCashFee()));
                if (tvPrize != null) {
                    Tournament.CustomPrize prize = mTournament.getCustomPrizes().get(0);
                    tvPrize.setText(prize.getName());
                    tvPrize.setGradient(R.array.cash_gradient_colors);
                }
            } else {
                tvFee.setText("" + mTournament.getZFee());
                FontTextView zSymbol = (FontTextView) byId(root, R.id.skz_ic_match_z_entry);
                zSymbol.setVisibility(View.VISIBLE);
                zSymbol.setText("\ud83c\udd69");
                if (tvPrize != null) {
                    FontTextView zPrize = (FontTextView) byId(root, R.id.skz_vs_prize_z);
                    zPrize.setVisibility(View.VISIBLE);
                    zPrize.setText("\ud83c\udd69");
                    zPrize.setGradient(R.array.z_gradient_colors);
                    tvPrize.setText("" + mTournament.getTotalZPrize());
                    tvPrize.setGradient(R.array.z_gradient_colors);
                }
            }
            // Widen the prize view with its text length, capped at 600
            int num_char = tvPrize.getText().toString().length();
            ViewGroup.LayoutParams params = tvPrize.getLayoutParams();
            // Width grows by 60 per character plus 20. A 6-character prize gives 60*6+20 = 380,
            // while 10 characters would give 620 and is clipped to 600.
            params.width = Math.min(60 * num_char + 20, 240+360);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tvPrize.setLayoutParams(params);
            tvPrize.invalidate();
        }

        ViewGroup prizesContainer = (ViewGroup) byId(root, R.id.skz_prizes_container);
        // A non-empty custom prize list replaces the standard prize rows entirely. Each custom row
        // shows its ordinal place and the prize name.
        if (mTournament.getCustomPrizes() != null && mTournament.getCustomPrizes().size() > 0) {
            // Sorts the tournament's own list in place, using CustomPrize's natural ordering, so
            // the rows are added in that order.
            Collections.sort(mTournament.getCustomPrizes());
            for (Tournament.CustomPrize prize : mTournament.getCustomPrizes()) {
                View prizeView = inflater.inflate(R.layout.layout_match_prize, prizesContainer, false);
                FontTextView position = (FontTextView) byId(prizeView, R.id.skz_prize_position);

                position.setText(NumberUtils.ordinal(prize.getPosition()) + getString(R.string.skz_prize_place));
                AutoResizeTextView value = (AutoResizeTextView) byId(prizeView, R.id.skz_prize_value);
                value.setText(prize.getName());
                // Custom prize names may wrap to two lines, while standard prize values are held
                // to one.
                value.setMaxLines(2);
                value.setTextColor(getResources().getColor(R.color.skz_deposit_text));
                prizesContainer.addView(prizeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        } else {
            for (Tournament.Prize prize : mTournament.getPrizes()) {
                View prizeView = inflater.inflate(R.layout.layout_match_prize, prizesContainer, false);
                ImageView medal = (ImageView) byId(prizeView, R.id.skz_prize_medal);
                // Sets the medal drawable's level to the finishing position, so the drawable can
                // vary by place.
                medal.setImageLevel(prize.getPosition());
                FontTextView position = (FontTextView) byId(prizeView, R.id.skz_prize_position);

                position.setText(NumberUtils.ordinal(prize.getPosition()) + getString(R.string.skz_prize_place));
                AutoResizeTextView value = (AutoResizeTextView) byId(prizeView, R.id.skz_prize_value);
                // A positive cash prize is shown as cash. Zero or less falls back to the z prize,
                // prefixed with "z".
                if (prize.getCashPrize() > 0) {
                    value.setText(getString(R.string.skz_tournament_cash_prize_double, prize.getCashPrize()));
                    value.setGradient(R.array.cash_gradient_colors);
                } else {
                    FontTextView prizeZ = (FontTextView) byId(prizeView, R.id.skz_vs_prize_z);
                    // INVISIBLE keeps the symbol view's layout space while hiding it, so the row
                    // stays aligned.
                    prizeZ.setVisibility(View.INVISIBLE);
                    prizeZ.setText("\ud83c\udd69");
                    prizeZ.setGradient(R.array.z_gradient_colors);
                    value.setText("z" +prize.getZPrize());
                    value.setGradient(R.array.z_gradient_colors);
                }
                value.setMaxLines(1);
                prizesContainer.addView(prizeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }

        return root;
    }
}
