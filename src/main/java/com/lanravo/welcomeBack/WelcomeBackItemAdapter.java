package com.lanravo.welcomeBack;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import java.util.List;

/**
 * Shows one row per finished match, seen from the signed-in user's player against the first other
 * player in that match.
 */
public class WelcomeBackItemAdapter extends RecyclerView.Adapter<WelcomeBackItemAdapter.MatchItemViewHolder> {

    /**
     * Held by reference, not copied, so changes to the caller's list show up on the next bind.
     */
    List<Match> items;

    public WelcomeBackItemAdapter(List<Match> myDataset) {
        items = myDataset;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the first player whose id differs from the given player's; null when the player is
     * null or every player shares its id.
     */
    public Player getOpponent(Match match, Player player) {
        if (player == null) {
            return null;
        }
        for(final Player playerInfo : match.getPlayers()) {
            if (!playerInfo.getId().equals(player.getId())) {
                return playerInfo;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(MatchItemViewHolder holder, final int position) {

        //Get current user
        final User user = LanravoUserPreferences.instance(holder.avatar.getContext()).getUser();
        //Get current user's player
        final Player player = items.get(position).getPlayerByUser(user);
        //Get opponent
        Player opponent = getOpponent(items.get(position), player);
        //If there is no other player, show the current player instead
        if(opponent == null){
            // Falls back to the user's own player so the name and avatar lines below always have
            // someone to show.
            opponent = player;
        }
        //Change win or loss title according to if the current player won
        if(player.getPosition() == 1){
            // Position 1 counts as a win; any other position, including ties at a lower rank,
            // shows the loss title.
            holder.winOrLoseTitle.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_w_title));
            holder.winOrLoseTitle.setTextColor((holder.winOrLoseTitle.getResources()).getColor(R.color.cash_bottom));
        }
        else{
            holder.winOrLoseTitle.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_l_title));
            holder.winOrLoseTitle.setTextColor(Color.BLACK);
        }

        //Set time elapsed since game finished (relative timestamp)
        final long timeInMillis = items.get(position).getFinishedAt().getTime();
        final long now = System.currentTimeMillis();
        // Minute resolution, so a match finished 30 seconds ago reads as "0 minutes ago" rather
        // than in seconds.
        final CharSequence ago = DateUtils.getRelativeTimeSpanString(timeInMillis, now, DateUtils.MINUTE_IN_MILLIS);
        holder.timestamp.setText(ago);

        //Set opponent name
        holder.username.setText(opponent.getName());

        //If player gets zero cash and zero z, change text accordingly
        if(player.getCashPrize() == 0.0 && player.getZPrize() == 0){

            // Nothing was won, so the zero text replaces any prize amount.
            holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_zero));
            holder.cashCount.setTextColor(Color.BLACK);
        }
        else if(player.getCashPrize() == 0.0){
            // Only a Z prize: the cash check above failed, so Z must be non-zero here.
            holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_tournament_z_prize, player.getZPrize()));
            holder.cashCount.setTextColor(holder.cashCount.getResources().getColor(R.color.z_bottom));

        }
        else if(player.getZPrize() == 0){
            // Only a cash prize, formatted as a double.
            holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_tournament_cash_prize_double, player.getCashPrize()));
            holder.cashCount.setTextColor(holder.cashCount.getResources().getColor(R.color.cash_bottom));
        }
        else{
            // Both prizes are non-zero; show the cash prize followed by the Z prize.
            holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_tournament_cash_prize_double, player.getCashPrize())
                    + " + " + holder.winOrLoseTitle.getResources().getString(R.string.skz_tournament_z_prize, player.getZPrize()));
            holder.cashCount.setTextColor(holder.cashCount.getResources().getColor(R.color.cash_bottom));
        }

        //Load in avatar
        Picasso.with(holder.avatar.getContext()).load(opponent.getAvatarUrl()).into(holder.avatar);
    }

    @Override
    public MatchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.welcome_back_match_item, parent, false);
        MatchItemViewHolder vh = new MatchItemViewHolder(v);
        return vh;
    }

    /**
     * Views of one match item
     */
    public static class MatchItemViewHolder extends RecyclerView.ViewHolder {

        TextView winOrLoseTitle;
        ImageView avatar;
        TextView username;
        TextView timestamp;
        TextView cashCount;

        MatchItemViewHolder(final View view) {
            super(view);
            winOrLoseTitle = (TextView) view.findViewById(R.id.match_item_win_or_lose_text_view);
            avatar = (ImageView) view.findViewById(R.id.match_item_user_avatar);
            username = (TextView) view.findViewById(R.id.match_item_username);
            timestamp = (TextView) view.findViewById(R.id.match_item_time);
            cashCount = (TextView) view.findViewById(R.id.match_item_cash);
        }
    }

}
