/*
 * Shows a full-screen results dialog for a finished leaderboard, built from a Leaderboard passed
 * in as a parcelable argument. onCreate reads that argument and caches whether it is a Z
 * leaderboard, and that flag picks the Z or cash strings everywhere else. onCreateView chooses a
 * layout by whether any prizes exist. It then binds up to three podium rows, plus a separate
 * player row when the current player placed below third, all through bindPlayer and the static id
 * tables at the bottom. The share button captures the root view to a JPEG on external storage and
 * sends it with a share intent; the done button dismisses the dialog and asks the target
 * leaderboard fragment to reload.
 */
package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Dialog to display the winners of the leaderboard
 */
public class LeaderboardWinnersDialog extends OverlayDialogFragment {

    /**
     * Bundle key for the Leaderboard parcelable; newInstance writes it and onCreate reads it, so
     * both must use this constant.
     */
    private static final String ARG_LEADERBOARD = ".leaderboardParcel";

    /**
     * Kept as a field so the share listener can screenshot the same view hierarchy that
     * onCreateView returned.
     */
    private View rootView = null;

    private Leaderboard mLeaderboard;

    /**
     * Copied from the leaderboard in onCreate; true selects the Z title, Z prize format and Z
     * gradient, false selects the cash strings and the colored medal.
     */
    private boolean mIsTypeZ;

    /**
     * Use this instead of the constructor, since onCreate reads the leaderboard from the arguments
     * and dereferences it straight away.
     */
    public static LeaderboardWinnersDialog newInstance(Leaderboard leaderboard) {
        LeaderboardWinnersDialog dialog = new LeaderboardWinnersDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_LEADERBOARD, leaderboard);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);

        this.mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);

        this.mIsTypeZ = mLeaderboard.isZ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // At least one prize selects the winners layout with its title and player row; otherwise
        // the no-prizes layout is inflated, and the podium binding below still runs for either.
        if (mLeaderboard.getPrizes().size() >= 1) {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_winners, container, false);

            TextView mTitle = (TextView) byId(rootView, R.id.skz_leader_winners_title);
            String leagueType = getString(mIsTypeZ ? R.string.skz_leaderboard_z_type : R.string.skz_leaderboard_cash_type);
            mTitle.setText(getString(R.string.skz_leader_winners_results, leagueType));

            // The separate player row is only used when the player is known and ranked below
            // third, since places 1 to 3 already appear in the podium rows.
            if (mLeaderboard.getPlayer() != null && mLeaderboard.getPlayer().getPlace() > 3) {
                byId(rootView, R.id.skz_leader_user_not_top_three).setVisibility(View.VISIBLE);

                Leaderboard.Prize playerPrize = null;
                // Prizes are listed by place starting at index 0, so place 5 with ten prizes takes
                // prizes.get(4), while place 12 with ten prizes gets no prize and its prize text
                // is left unset.
                if (mLeaderboard.getPlayer().getPlace() <= mLeaderboard.getPrizes().size()) {
                    playerPrize = mLeaderboard.getPrizes().get(mLeaderboard.getPlayer().getPlace() - 1);
                }

                bindPlayer(rootView, mPlayerUserViews, mLeaderboard.getPlayer(), playerPrize);

                TextView rank = (TextView) byId(rootView, R.id.skz_leaderboard_winner_rank);
                
                // Places under 100 get a styled ordinal; 100 and above show just the digits.
                int placeint = mLeaderboard.getPlayer().getPlace();
                String placeNum = Integer.toString(placeint);
                if (placeint < 100) {
                    String placeString = Leaderboard.getPlaceString(getActivity(), placeint);
                    String suffix = placeString.toUpperCase();
                    SpannableStringBuilder sb = new SpannableStringBuilder(suffix);
                    // Both spans start after as many characters as the place has digits, so for
                    // place 12 they cover everything from index 2 onward, raising that suffix as a
                    // superscript and shrinking it to a third of the size.
                    sb.setSpan(new SuperscriptSpan(), placeNum.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(0.33f), placeNum.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rank.setText(sb);
                }
                else {
                    rank.setText(placeNum);
                }
            }

        }
        else {
            rootView = inflater.inflate(R.layout.fragment_leaderboard_winners_no_prizes, container, false);
        }

        List<Leaderboard.Player> topPlayers = mLeaderboard.getTopPlayers();

        // Bind up to the top three players
        int i = 0;
        // i is declared outside the loop so the hide loop below continues from the first podium
        // row that received no player.
        for (  ; i < topPlayers.size() && i < 3; i++) {

            Leaderboard.Prize playerPrize = null;
            // The i-th prize belongs to place i+1; with fewer prizes than players, the later rows
            // get no prize text.
            if (mLeaderboard.getPrizes().size() > i) {
                playerPrize = mLeaderboard.getPrizes().get(i);
            }

            bindPlayer(rootView, mPlayerViews[i], topPlayers.get(i), playerPrize);
        }

        // Hide the other player views if there isn't players for them
        for (; i < 3; i ++) {
            // Index 6 of each row table is the row's background container, so hiding it removes
            // the whole row; for example, with one top player, rows 2 and 3 and their dividers are
            // hidden.
            ViewUtils.byId(rootView, mPlayerViews[i][6]).setVisibility(View.GONE);
            ViewUtils.byId(rootView, mDividerViews[i]).setVisibility(View.GONE);
        }

        ViewUtils.byIdWithClick(rootView, R.id.skz_leader_winners_done, mDoneListener);
        // Both buttons are looked up in whichever layout was inflated above.
        ViewUtils.byIdWithClick(rootView, R.id.share, mShareListener);
        return rootView;
    }

    /**
     * helper to bind a single player's info to the view
     *
     * @param v View containing all the UI elements to bind to
     * @param i Array containing resource ids for the UI elements
     * @param p Player that this view represents or null
     */
    private void bindPlayer(View v, int[] i, Leaderboard.Player p, Leaderboard.Prize prize) {

        if (p == null) {
            return;
        }

        // Matches by user id, so a podium row holding the current player is highlighted the same
        // way as the separate player row.
        boolean isUser = mLeaderboard.getPlayer() != null && p.getUserId().equals(mLeaderboard.getPlayer().getUserId());

        ((TextView) byId(v, i[0])).setText(p.getName());
        // Images load through Picasso; a null URL leaves the layout's own image, and the flag
        // shows an unknown-flag placeholder while loading.
        if (p.getPictureUrl() != null) {
            ImageView avatar = (ImageView) byId(v, i[1]);
            Picasso.with(getActivity()).load(p.getPictureUrl()).into(avatar);
        }
        if (p.getFlagUrl() != null) {
            ImageView avatar = (ImageView) byId(v, i[2]);
            Picasso.with(getActivity()).load(p.getFlagUrl()).placeholder(R.drawable.ic_flag_unknown).into(avatar);
        }
        // Without a prize, the prize text is never set and keeps the layout's default.
        if (prize != null) {
            FontTextView prizeText = (FontTextView) byId(v, i[3]);

            if (isUser) {
                prizeText.setGradient(0); // turn off gradient

                // Padding is read before and restored after setBackgroundResource, because setting
                // a background drawable replaces the view's padding with the drawable's own
                // padding.
                View prizeBg = v.findViewById(i[5]);
                int paddingTop = prizeBg.getPaddingTop();
                int paddingLeft = prizeBg.getPaddingLeft();
                int paddingBottom = prizeBg.getPaddingBottom();
                int paddingRight = prizeBg.getPaddingRight();
                prizeBg.setBackgroundResource(R.drawable.bg_rankings_highlight);
                prizeBg.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }

            // For Z leaderboards this sets the Z gradient again, so the user highlight leaves the
            // prize text without a gradient only for cash leaderboards.
            if (mIsTypeZ) {
                prizeText.setGradient(R.array.z_gradient_colors);
                prizeText.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prize.getAmount()));
            }
            else {
                // A fractional amount picks the winnings format and a whole amount the prize
                // format: 12.5 leaves 0.5 and uses the first, while 20.0 leaves 0 and uses the
                // second.
                if (prize.getAmount() - (int)prize.getAmount() != 0) {
                    prizeText.setText(getString(R.string.skz_leader_winnings_cash_fmt, prize.getAmount()));
                } else {
                    prizeText.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prize.getAmount()));
                }
            }
        }

        ImageView medalImage = (ImageView) byId(v, i[4]);
        FontTextView winningsText = (FontTextView) byId(v, i[5]);
        // The winnings text and medal are only set when the row's layout contains a winnings view.
        if (winningsText != null) {
            if (mIsTypeZ) {
                winningsText.setText(getString(R.string.skz_leaderboard_prize_z_fmt, p.getWinnings()));
            }
            else {
                winningsText.setText(getString(R.string.skz_leader_winnings_cash_fmt, p.getWinnings()));
                medalImage.setBackgroundResource(R.drawable.leaderboard_medal_color);
            }

            // Runs after the type-specific lines, so for the current player the white medal
            // replaces the colored one.
            if(isUser) {
                winningsText.setGradient(0);
                medalImage.setBackgroundResource(R.drawable.leaderboard_medal_white);
            }
        }
    }

    /**
     * Renders the view's R.id.root_view child from its drawing cache and writes it at full JPEG
     * quality to sharewinners.jpg in the external storage root. Failures are only logged, so the
     * share still proceeds afterwards.
     */
    private void takeScreenshot(View v) {
        View fullView = ViewUtils.byId(v, R.id.root_view);
        fullView.setDrawingCacheEnabled(true);
        Bitmap b = fullView.getDrawingCache();
        String extr = Environment.getExternalStorageDirectory() + File.separator;
        File myPath = new File(extr + "sharewinners" + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myPath);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            Timber.e("FileNotFoundException", e.getMessage(), e);
        } catch (IOException e) {
            Timber.e("IOException", e.getMessage(), e);
        }
    }

    /**
     * The screenshot is written before the intent is built, and the intent rebuilds the same
     * external path, so the file name here must match the one in takeScreenshot.
     */
    private View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            takeScreenshot(rootView);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String shareBody = getString(R.string.skz_league_winners);
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            String externalFilePath = Environment.getExternalStorageDirectory()
                    + File.separator + "sharewinners" + ".jpg";
            File file = new File(externalFilePath);
            Uri imageUri = Uri.fromFile(file);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(share, "Winners"));
        }
    };

    /**
     * Does nothing unless the target fragment is a LeaderboardFragment; in that case it dismisses
     * the dialog and asks that fragment to reload with a null argument.
     */
    private View.OnClickListener mDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getTargetFragment() instanceof LeaderboardFragment) {
                LeaderboardWinnersDialog.this.dismiss();
                ((LeaderboardFragment) getTargetFragment()).reloadLeaderboard(null);
            }
        }
    };

    /**
     * Each row table is indexed by position: 0 name, 1 avatar, 2 flag, 3 prize, 4 medal, 5
     * winnings, 6 row background; bindPlayer and the hide loop rely on this order.
     */
    private static final int[] mPlayer1Views = new int[] {
            R.id.skz_leader_winner_1_name,
            R.id.skz_leader_winner_1_avatar,
            R.id.skz_leader_winner_1_flag,
            R.id.skz_leader_winner_1_prize,
            R.id.z_or_medal_1,
            R.id.skz_leader_winner_1_winnings,
            R.id.skz_leader_winner_1_bg
    };

    private static final int[] mPlayer2Views = new int[] {
            R.id.skz_leader_winner_2_name,
            R.id.skz_leader_winner_2_avatar,
            R.id.skz_leader_winner_2_flag,
            R.id.skz_leader_winner_2_prize,
            R.id.z_or_medal_2,
            R.id.skz_leader_winner_2_winnings,
            R.id.skz_leader_winner_2_bg
    };

    private static final int[] mPlayer3Views = new int[] {
            R.id.skz_leader_winner_3_name,
            R.id.skz_leader_winner_3_avatar,
            R.id.skz_leader_winner_3_flag,
            R.id.skz_leader_winner_3_prize,
            R.id.z_or_medal_3,
            R.id.skz_leader_winner_3_winnings,
            R.id.skz_leader_winner_3_bg
    };

    /**
     * Has only six ids, with no background at index 6; it is passed only to bindPlayer, which
     * reads indexes 0 to 5.
     */
    private static final int[] mPlayerUserViews = new int[] {
            R.id.skz_leader_winner_user_name,
            R.id.skz_leader_winner_user_avatar,
            R.id.skz_leader_winner_user_flag,
            R.id.skz_leader_winner_user_prize,
            R.id.z_or_medal,
            R.id.skz_leader_winner_user_winnings
    };

    /**
     * Indexed by podium position 0 to 2, matching the order of getTopPlayers.
     */
    private static final int[][] mPlayerViews = new int[][] {
            mPlayer1Views, mPlayer2Views, mPlayer3Views
    };

    /**
     * Each divider is hidden along with the podium row of the same index when that row has no
     * player.
     */
    private static final int[] mDividerViews = new int[] {
            R.id.skz_divider_1, R.id.skz_divider_2, R.id.skz_divider_3
    };
}
