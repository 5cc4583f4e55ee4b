/*
 * Renders a ranked leaderboard as RecyclerView rows, one per player, and binds each row's rank,
 * medal, name, score, avatar, flag and prize text. The constructor copies and sorts the players,
 * and every bind reads position-based state from the row's player. Each bind also writes the
 * viewer's own player and, for other rows, that row's player into the holder, so the holder's
 * details dialog can offer a replay. The match and activity go to each holder when it is created.
 */
package com.lanravo.event;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventScoreboardItemAdapter extends RecyclerView.Adapter<EventScoreboardViewHolder> {
  /**
   * When true, each bound row makes its arrow area visible; nothing here hides it again, so rows
   * keep the GONE state the holder constructor sets.
   */
  private boolean isShowArrow;
  private List<Player> players;
  private List<Tournament.Prize> prizes;
  private List<Tournament.CustomPrize> customPrizes;
  private Match match;
  private User currentUser;
  private Activity activity;
  /**
   * The viewer's own entry, compared to each row's player by id to decide whether that row has a
   * replay opponent.
   */
  private Player myPlayer;

  public EventScoreboardItemAdapter(Match match, List<Player> players,Player player,  List<Tournament.CustomPrize> cPrizes, List<Tournament.Prize> prizes, User currentUser, boolean isShowArrow, Activity activity) {
    this.match = match;
    // The list is copied before sorting, so the caller's list keeps its order; the sort uses
    // Player's natural ordering.
    this.players = new ArrayList<>();
    this.players.addAll(players);
    Collections.sort(this.players);
    this.customPrizes = cPrizes;
    this.prizes = prizes;
    this.currentUser = currentUser;
    this.isShowArrow = isShowArrow;
    this.activity = activity;
    this.myPlayer = player;
  }

  @Override
  public int getItemCount() {
    return players.size();
  }

  @Override
  public void onBindViewHolder(EventScoreboardViewHolder holder, int position) {

    if(players==null || players.size() == 0) {
      System.out.println();
    }
    Player cPlayer = players.get(position);

    // Reset on every bind because holders are recycled; a row for the viewer's own player must not
    // keep an opponent left over from an earlier bind.
    holder.holderReplayPlayer = null;
    holder.holderMyPlayer = myPlayer;
    if(!cPlayer.getId().equals(myPlayer.getId()))
      holder.holderReplayPlayer = cPlayer;

    // The number of prize places comes from the custom prizes when any exist, otherwise from the
    // cash prize list. For example, with 3 custom prizes, position 2 gets the star and position 4
    // gets the no-prize text.
    if(cPlayer.getPosition() <= ((customPrizes.size() > 0) ? customPrizes.size() : prizes.size())) {
      // show cash prizes for a completed match if there are no customPrizes defined
      if(match.isCompleted() && customPrizes.size() == 0){
        holder.prizeText.setVisibility(View.VISIBLE);
        // Positions start at 1, so position 2 reads prizes.get(1). This branch runs only with no
        // custom prizes, so the cutoff above was prizes.size() and the index stays in range.
        holder.prizeText.setText(String.format("$%.2f", prizes.get( cPlayer.getPosition() -1 ).getCashPrize()));
        ((FontTextView)holder.prizeText).setGradient(R.array.cash_gradient_colors);
        holder.zLogo.setVisibility(View.GONE);

      }else{
        holder.prizeText.setVisibility(View.GONE);
        holder.zLogo.setBackgroundResource(R.drawable.star_custom);
        holder.zLogo.setVisibility(View.VISIBLE);
      }

    } else {
      holder.prizeText.setVisibility(View.VISIBLE);
      holder.prizeText.setText(holder.prizeText.getContext().getString(R.string.skz_leaderboard_not_prize));
      holder.zLogo.setVisibility(View.GONE);
    }

    holder.divider.setVisibility(View.VISIBLE);
    holder.placeText.setText(String.valueOf(cPlayer.getPosition()));
    holder.nameText.setText(String.valueOf(cPlayer.getName()));
    holder.scoreText.setText(holder.scoreText.getContext().getString(R.string.skz_leader_winnings_z_fmt, cPlayer.getScore()));

    holder.avatarUri = cPlayer.getAvatarUrl();
    holder.flagUri = cPlayer.getFlagUrl();

    Picasso.with(holder.avatarImage.getContext()).load(cPlayer.getAvatarUrl()).into(holder.avatarImage);
    Picasso.with(holder.customFlagImage.getContext()).load(cPlayer.getFlagUrl()).placeholder(R.drawable.ic_flag_unknown).into(holder.customFlagImage);

    // The top three places show a medal image and hide the number. Other places show the number
    // over the blue badge.
    if (cPlayer.getPosition() == 1) {
      holder.placeBadge.setImageResource(R.drawable.ic_medal_1st_place);
      holder.placeText.setVisibility(View.GONE);
    } else if (cPlayer.getPosition() == 2) {
      holder.placeBadge.setImageResource(R.drawable.ic_medal_2nd_place);
      holder.placeText.setVisibility(View.GONE);
    } else if (cPlayer.getPosition() == 3){
      holder.placeBadge.setImageResource(R.drawable.ic_medal_3rd_place);
      holder.placeText.setVisibility(View.GONE);
    } else {
      holder.placeBadge.setImageResource(R.drawable.skz_leader_blue);
      holder.placeText.setVisibility(View.VISIBLE);
    }
    // The signed-in user's row is matched on user id, ignoring case, and gets the highlight
    // background. Past third place its badge turns white and its number takes the prize stroke
    // colour. Other rows reset the background and text colour, because a recycled holder may still
    // carry the highlight.
    if (cPlayer.getUserId().equalsIgnoreCase(currentUser.getId())) {
      if(cPlayer.getPosition() > 3){
        holder.placeBadge.setImageResource(R.drawable.skz_leader_white);
        holder.placeText.setTextColor(holder.placeText.getResources().getColor(R.color.z_prize_stroke_color));
      }

      holder.itemLayout.setBackgroundResource(R.drawable.bg_rankings_highlight_custom);
    } else {
      holder.itemLayout.setBackgroundResource(R.color.leaderboard_item_bg);
      holder.placeText.setTextColor(Color.WHITE);
    }

    if (isShowArrow){
      holder.arrowLayout.setVisibility(View.VISIBLE);
    }

    holder.greenLight.setVisibility((cPlayer.isStarted()) ? View.VISIBLE : View.GONE);
    // This runs after every branch, so the prize text is black whatever it shows.
    holder.prizeText.setTextColor(Color.BLACK);
  }

  @Override
  public EventScoreboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.leaderboard_item_single, viewGroup, false);
    EventScoreboardViewHolder evh = new EventScoreboardViewHolder(v, match, activity);
    return evh;
  }

  /**
   * Unlike the constructor, this replaces the rows in place without re-sorting them, and it sends
   * no change notification to the RecyclerView.
   */
  public void setPlayers(List<Player> players) {
    this.players.clear();
    this.players.addAll(players);
  }


}
