/*
 * Holds the views of one leaderboard row and opens a player-details dialog when the row, its arrow
 * or its avatar is tapped. The adapter writes the row's image URLs and its two players into the
 * holder on each bind. The dialog then copies the row's current name and score text, loads the
 * images and shows the match start time. A replay button, when offered, opens the replay activity
 * with the viewer and an opponent. For the viewer's own row, the opponent is fetched from the API
 * first.
 */
package com.lanravo.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.DateUtils;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventScoreboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  LinearLayout itemLayout;
  ImageView divider;
  TextView zLogo;
  TextView placeText;
  TextView prizeText;
  ImageView avatarImage;
  TextView nameText;
  ImageView flagImage;
  ImageView customFlagImage;
  ImageView placeBadge;
  TextView scoreText;
  RelativeLayout medalLayout;
  RelativeLayout arrowLayout;
  ImageButton arrowButton;
  ImageView greenLight;

  /**
   * These are set by the adapter on each bind and read when the dialog opens, so the dialog shows
   * the most recently bound row.
   */
  String avatarUri;
  String flagUri;

  Match match;
  Activity activity;
  /**
   * Null when this row is the viewer's own player; otherwise it holds the row's player, used as
   * the replay opponent.
   */
  Player holderReplayPlayer;
  Player holderMyPlayer;
  /**
   * A new dialog is built and stored here on every tap.
   */
  AlertDialog alert;

  public EventScoreboardViewHolder(View v, Match match, Activity activity) {
    super(v);
    this.match = match;
    this.activity = activity;
    divider = (ImageView)v.findViewById(R.id.leaderboard_divider);
    zLogo = (TextView)v.findViewById(R.id.skz_leader_z_win_icon);
    placeText = (TextView)v.findViewById(R.id.skz_leader_rank_text);
    prizeText = (TextView)v.findViewById(R.id.skz_leader_winnings);
    avatarImage = (ImageView)v.findViewById(R.id.skz_leader_avatar);
    nameText = (TextView)v.findViewById(R.id.skz_leader_name);
    scoreText = (TextView)v.findViewById(R.id.event_score_label);
    flagImage = (ImageView)v.findViewById(R.id.skz_leader_flag);
    customFlagImage = (ImageView)v.findViewById(R.id.leader_custom_flag);
    placeBadge = (ImageView)v.findViewById(R.id.skz_leader_rank_badge);
    greenLight = (ImageView) v.findViewById(R.id.green_light);
    arrowButton = (ImageButton)v.findViewById(R.id.arrow_image_button);
    medalLayout = (RelativeLayout)v.findViewById(R.id.medal_layer);
    arrowLayout = (RelativeLayout)v.findViewById(R.id.arrow_layout);
    itemLayout = (LinearLayout) v.findViewById(R.id.item_background);
    // These are the starting visibilities. The adapter later toggles zLogo and arrowLayout per
    // row, while the flag and medal layers keep the state set here.
    zLogo.setVisibility(View.GONE);
    flagImage.setVisibility(View.GONE);
    medalLayout.setVisibility(View.GONE);
    arrowLayout.setVisibility(View.GONE);
    customFlagImage.setVisibility(View.VISIBLE);
    scoreText.setVisibility(View.VISIBLE);

    // The whole row, the arrow and the avatar all open the same details dialog.
    v.setOnClickListener(itemClickListener);
    arrowButton.setOnClickListener(itemClickListener);
    avatarImage.setOnClickListener(itemClickListener);
  }

  @Override
  public void onClick(View itemView) {
    Timber.d("Custom Item Clicked");

  }

  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // builds the player details dialog
      alert = new AlertDialog.Builder(view.getContext()).create();
      View content = ((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.leader_modal_view, null);
      alert.setView(content);


      Drawable medalColor = view.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);

      ImageView modalAvatar = (ImageView) ViewUtils.byId(content, R.id.modal_view_avatar);
      TextView modalUname = (TextView) ViewUtils.byId(content, R.id.modal_view_username);
      ImageView modalFlag = (ImageView) ViewUtils.byId(content, R.id.modal_view_flag);
      ImageView mModalMedalLogo = (ImageView) ViewUtils.byId(content, R.id.modal_view_medal_logo);
      TextView modalMedalCount = (TextView) ViewUtils.byId(content, R.id.modal_view_medal_count);
      TextView modalMatchInfo = (TextView) ViewUtils.byId(content, R.id.modal_view_match_info);

      if (avatarUri != null) {
        Picasso.with(modalAvatar.getContext()).load(avatarUri).into(modalAvatar);
      }

      if (flagUri != null) {
        Picasso.with(modalFlag.getContext()).load(flagUri).placeholder(R.drawable.ic_flag_unknown).into(modalFlag);
      }

      mModalMedalLogo.setImageDrawable(medalColor);
      // Name and score are copied from the row's already bound text views, so the count field
      // shows the formatted winnings string.
      modalUname.setText(nameText.getText());
      modalMedalCount.setText(String.valueOf(scoreText.getText()));
      // The start time is shown in the system date format, followed by a space and the time as
      // kk:mm.
      modalMatchInfo.setText(DateUtils.toCurrentSystemDateFormat(modalUname.getContext(), match.getStartedAt()) + (DateFormat.format(" kk:mm", match.getStartedAt())).toString());

      final ImageButton button = (ImageButton) ViewUtils.byId(content, R.id.replayButton);
      // A replay is offered only when the match has more than one player and either the row's name
      // differs from the viewer's name or the viewer is not the first player in the match list.
      if(match.getPlayers().size() > 1 && (!modalUname.getText().equals(holderMyPlayer.getName()) || !holderMyPlayer.equals(match.getPlayers().get(0)))) {
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            if(activity != null){
              // On the viewer's own row no opponent is known locally. The match is fetched for the
              // viewer's user id, and the first player of the returned match becomes the opponent.
              if(holderReplayPlayer == null) {
                ApiClient.getInstance(view.getContext()).user().getMatch("application/json", holderMyPlayer.getUserId(), match.getId(), 1, "0", null, null, new Callback<Match>() {
                  @Override
                  public void failure(RetrofitError retrofitError) {
                    // A failed load hides the replay button.
                    button.setVisibility(View.GONE);
                  }
                  // This match parameter is the freshly loaded one and shadows the holder's field;
                  // the replay intent still sends the holder's match.
                  private void onMatchLoaded(Match match, Response response) {

                    if (holderMyPlayer.getReplayUrl() != null ||
                            match.getPlayers().get(0).getReplayUrl() != null) {
                      showReplay(holderMyPlayer,match.getPlayers().get(0));
                    } else {
                      button.setVisibility(View.GONE);
                    }
                  }

                  @Override
                  public void success(Match match, Response response) {
                    onMatchLoaded(match,response);
                  }
                });
              } else if (holderMyPlayer.getReplayUrl() != null ||
                      holderReplayPlayer.getReplayUrl() != null) {
                showReplay(holderMyPlayer, holderReplayPlayer);
              } else button.setVisibility(View.GONE);
            }
          }
        });


      } else {
          button.setVisibility(View.GONE);
      }
      alert.show();
    }

    // The viewer is placed first and the opponent second in the list sent to the replay screen.
    void showReplay(Player player1, Player player2) {
      ArrayList<Player> players = new ArrayList<Player>();
      players.add(player1);
      players.add(player2);
      startPlowActivity(players);
    }

    // Sends both players, the custom replay mode and the holder's match as extras. The activity
    // must be non-null, which the replay click checks before it gets here.
    private void startPlowActivity(ArrayList<Player> players) {
      Intent replayIntent = new Intent(activity, PLOWActivity.class);
      replayIntent.putParcelableArrayListExtra("plow_players", players);
      replayIntent.putExtra("plow_type", PLOWActivity.SHOW_CUSTOM_REPLAY);
      replayIntent.putExtra("plow_match", match);
      activity.startActivity(replayIntent);
    }
  };
}
