/*
 * Overlay congratulating the player on their leaderboard place. Places 1 to 9 show a medal image,
 * 10 to 99 show the number with a small superscript suffix, and higher places show the bare
 * number. Places 1 to 3 that have a matching prize also show winnings in Z or cash. The
 * leaderboard arrives as a Parcelable argument set by newInstance, and tapping next swaps this
 * dialog for LeaderboardWinnersDialog with the same leaderboard and target fragment.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.LeaderboardWinnersDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.widget.FontTextView;

public class LeaderboardCongratsFragment extends OverlayDialogFragment implements View.OnClickListener {

    private static final String ARG_LEADERBOARD = ".leaderboard";

    private Leaderboard mLeaderboard;

    public static LeaderboardCongratsFragment newInstance(Leaderboard leaderboard) {
        final LeaderboardCongratsFragment fragment = new LeaderboardCongratsFragment();
        // Stored in the arguments so the leaderboard survives the fragment being recreated.
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(ARG_LEADERBOARD, leaderboard);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        final LeaderboardWinnersDialog winnersDialog = LeaderboardWinnersDialog.newInstance(mLeaderboard);
        // Passes on this dialog's target so whatever receives results from it is the same
        // fragment.
        winnersDialog.setTargetFragment(getTargetFragment(), 0);
        winnersDialog.show(getFragmentManager(), "winners");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_leaderboard_congrats, container, false);

        final int position = mLeaderboard.getPlayer().getPlace();

        final ImageView medal = byId(rootView, R.id.skz_leaderboard_congrats_medal);
        final FontTextView rank = byId(rootView, R.id.skz_leaderboard_congrats_rank);

        // Places below 10 that are not 1 to 9, such as 0 or negatives, hit the default branch, and
        // the medal view is left as laid out.
        if (position < 10) {
            int medalId;
            switch (position) {
                case 1:
                    medalId = R.drawable.ic_medal_1st_place_lrg;
                    break;
                case 2:
                    medalId = R.drawable.ic_medal_2nd_place_lrg;
                    break;
                case 3:
                    medalId = R.drawable.ic_medal_3rd_place_lrg;
                    break;
                case 4:
                    medalId = R.drawable.ic_medal_4th_place_lrg;
                    break;
                case 5:
                    medalId = R.drawable.ic_medal_5th_place_lrg;
                    break;
                case 6:
                    medalId = R.drawable.ic_medal_6th_place_lrg;
                    break;
                case 7:
                    medalId = R.drawable.ic_medal_7th_place_lrg;
                    break;
                case 8:
                    medalId = R.drawable.ic_medal_8th_place_lrg;
                    break;
                case 9:
                    medalId = R.drawable.ic_medal_9th_place_lrg;
                    break;
                default:
                    medalId = 0;
                    break;
            }

            if (medalId > 0) medal.setImageResource(medalId);

        } else {
            String placeStr = Integer.toString(position);
            if (position < 100) {
                String suffix = Leaderboard.getPlaceString(getActivity(), position).toUpperCase();
                SpannableStringBuilder sb = new SpannableStringBuilder(suffix);
                // The spans start after the digit count of the place, so the text from
                // getPlaceString is expected to begin with the number; for place 23 everything
                // from index 2 on is raised.
                sb.setSpan(new SuperscriptSpan(), placeStr.length(), sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The suffix is also drawn at a quarter of the rank's text size.
                sb.setSpan(new RelativeSizeSpan(0.25f), placeStr.length(), sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rank.setText(sb);
            } else {
                rank.setText(placeStr);
            }
        }

        final FontTextView winnings = byId(rootView, R.id.skz_leaderboard_congrats_winnings);

        // Winnings show only for places 1 to 3, and only when the list holds a prize for that place.
        if (position > 3 || position < 1 || mLeaderboard.getPrizes().size() < position) {
            byId(rootView, R.id.skz_leaderboard_congrats_winnings_frame).setVisibility(View.GONE);

        } else {
            // Prize list is zero-based: place 2 reads index 1, and the size check above guarantees
            // that index exists.
            final int prizeId = mLeaderboard.getPlayer().getPlace()-1;
            final Leaderboard.Prize prize = mLeaderboard.getPrizes().get(prizeId);

            // Z leaderboards get the Z format and gradient; cash ones use the cash format and hide
            // the Z mark.
            if (mLeaderboard.isZ()) {
                winnings.setText(getString(R.string.skz_leader_winnings_z_fmt, prize.getAmount()));
                winnings.setGradient(R.array.z_gradient_colors);

            } else {
                winnings.setText(getString(R.string.skz_leader_winnings_cash_fmt, prize.getAmount()));
                byId(rootView, R.id.skz_leaderboard_congrats_winnings_z).setVisibility(View.GONE);
            }
        }

        // The next button is the only click handled and leads to onClick.
        byIdWithClick(rootView, R.id.skz_leaderboard_congrats_next, this);

        return rootView;
    }
}
