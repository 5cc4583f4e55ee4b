/*
 * Binds one completed-match row in the stream list. It sets a tie, win or loss title, the prize, a
 * replay button, a rematch or tournaments action and the relative finish time. When the row is
 * toggled open it fills a details panel with the sorted players and asynchronously fetches the
 * tournament to show its entry fee. If a player's game is still running, it starts a poll that
 * refetches the match every two seconds until it completes, then refreshes the user's matches. The
 * handler and the current checkDone runnable are shared state, and resetDetails, which bind calls
 * first, clears the player rows and stops any poll.
 */
package com.lanravo.stream;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.util.BusProvider;
import com.lanravo.util.FontManager;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.StreamAdapter;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class CompleteViewHolder extends MatchStreamItemViewHolder implements MatchStreamItemViewHolder.ToggleListener.Callback {

 /**
  * Callbacks for the row's action buttons; within this holder only showTournamentsList is invoked,
  * from the play button on won, tied or non-rematchable lost matches.
  */
 public interface StreamButtonsListener {
  void showReplays(Match match);
  void showTournamentsList(Match match);
 }

 TextView winnings;
 ImageView winningsIcon;
 ImageButton launchPlay;
 ImageButton launchReplay;
 TextView rematchText;
 View details;
 LinearLayout player_root;
 /**
  * Created with the looper of the thread that constructs the holder; it queues the delayed re-runs
  * of checkDone and is where those runs are cancelled.
  */
 private Handler handler = new Handler();
 TextView timestamp;
 StreamAdapter.MatchListener listener;
 StreamAdapter.ReplayListener replayListener;
 StreamButtonsListener streamButtonsListener;
 YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener;
 /**
  * The poll currently allowed to reschedule itself, or null when none is active; callbacks compare
  * against it by identity, so replacing or clearing it stops older polls.
  */
 private Runnable checkDone;

 public CompleteViewHolder(View view, StreamAdapter.MatchListener listener, StreamAdapter.ReplayListener replayListener, StreamButtonsListener streamButtonsListener, YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
  super(view);

  mContext = view.getContext();

  // The details layout must be inflated before the players container can be looked up in it on the
  // next lines.
  setDetailsView(R.layout.pending_details);
  details = inflateDetails();
  player_root = (LinearLayout) details.findViewById(R.id.players);

  this.listener = listener;
  this.streamButtonsListener = streamButtonsListener;
  this.replayListener = replayListener;
  this.customLeaderboardListener = customLeaderboardListener;

  timestamp = (TextView) ViewUtils.byId(view, R.id.timestamp);
  winnings = (TextView) ViewUtils.byId(view, R.id.winnings);
  winningsIcon = (ImageView) ViewUtils.byId(view, R.id.winnings_icon);
  launchPlay = (ImageButton) ViewUtils.byId(view, R.id.launch_play);
  launchReplay = (ImageButton) ViewUtils.byId(view, R.id.launch_replay);
  rematchText = (TextView) ViewUtils.byId(view, R.id.rematch_text);
 }

 // Polls the match until it is completed, then refreshes the user's matches.
 private Runnable getCheckDone(final ApiClient apiClient, final UserApi userApi, final String matchId) {
  // Each run fetches the match once. A completed match ends polling; otherwise the runnable
  // reschedules itself 2000 ms later, but only if it is still the one stored in checkDone.
  return new Runnable() {
   @Override
   public void run() {
    // Inside the anonymous Callback, this refers to the Callback, so the runnable is captured here
    // for the identity check below.
    final Runnable self = this;
    userApi.getMatch(mUser.getId(), matchId, new Callback<Match>() {
     @Override
     public void success(Match o, Response response) {
      Match match = o;
      if (match.isCompleted()) {
       // Drops any queued repeat before the match list is refreshed and UserUpdateEvent is posted
       // on the bus.
       handler.removeCallbacks(checkDone);
       apiClient.updateUserMatches(null);
       BusProvider.getInstance().post(new UserUpdateEvent());
      } else if (self == checkDone) {
       // Removing before posting keeps at most one pending copy queued even if runs overlap.
       handler.removeCallbacks(checkDone);
       handler.postDelayed(checkDone, 2000);
      }
     }

     @Override
     public void failure(RetrofitError error) {
      // A failed request only logs; nothing reschedules, so polling stops here.
      Timber.e(error, "Could not get match");
     }
    });
   }
  };
 }

 @Override
 public void bind(int position, AdapterItem item) {
  super.bind(position, item);

  resetDetails();

  final MatchStreamItem streamItem = (MatchStreamItem) item;

  if (mUser != null) {

   final Player player = getUser(streamItem);
   final Player opponent = getOpponent(streamItem);

   // Toggled items rebuild their details; collapsed ones show the row and hide the expandable
   // area.
   if (streamItem.toggled) {
    setupDetails(streamItem);
   } else {
    ViewUtils.show(itemView, !streamItem.toggled);
    ViewUtils.show(expandable, streamItem.toggled);
   }

   // The replay button appears only when both the user and the opponent have a replay URL.
   if(player != null && opponent != null && player.getReplayUrl() != null && opponent.getReplayUrl() != null){
    Timber.d("ME REPLAY URL: " + player.getReplayUrl() + " \nOPPONENT REPLAY URL: " + opponent.getReplayUrl());
    launchReplay.setVisibility(View.VISIBLE);
    launchReplay.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      if(replayListener != null) {
       replayListener.launchReplay(streamItem.match);
      }
     }
    });
   } else {
    launchReplay.setVisibility(View.GONE);
   }

   // Live events use the match name as an 18sp title and drop the subtitle and the play and
   // rematch controls; other matches use a 14sp title.
   if (streamItem.match.isLiveEvent()) {
    rematchText.setVisibility(View.GONE);
    launchPlay.setVisibility(View.GONE);
    title.setText(streamItem.match.getName());
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    subtitle.setVisibility(View.GONE);
   } else {
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    subtitle.setVisibility(View.VISIBLE);
    rematchText.setVisibility(View.VISIBLE);
    launchPlay.setVisibility(View.VISIBLE);

    // A null player falls through to the loss branch. Prize priority is cash, then Z, then
    // ticketz, so cash 0 and Z 0 with ticketz 5 shows "5" with the ticketz icon, even when ticketz
    // is also 0.
    if (player != null && (player.isTie() || player.isWinner())) {
     if (player.isTie()) {
      title.setText(R.string.skz_you_tied);
     } else {
      title.setText(R.string.skz_won);
     }

     winnings.setVisibility(View.VISIBLE);
     winningsIcon.setVisibility(View.VISIBLE);
     Context context = winnings.getContext();

     if (player.getCashPrize() > 0) {
      // For example, a cash prize of 2.5 renders as "$2.50"; the cash case hides the icon.
      winnings.setText(FontManager.cashSpan(context, String.format("$%.2f", player.getCashPrize())));
      winningsIcon.setVisibility(View.GONE);
     } else {
      if (player.getZPrize() > 0) {
       winnings.setText(FontManager.zSpan(context, String.valueOf(player.getZPrize())));
       winningsIcon.setImageResource(R.drawable.ic_z_footer);
      } else {
       winnings.setText(FontManager.ticketzSpan(context, String.valueOf(player.getTicketzPrize())));
       winningsIcon.setImageResource(R.drawable.ic_ticketz_footer);
      }
     }

     launchPlay.setImageResource(R.drawable.btn_stream_play);
     rematchText.setText("");
     launchPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       streamButtonsListener.showTournamentsList(streamItem.match);
      }
     });

    } else {
     title.setText(R.string.skz_loss);
     winnings.setVisibility(View.GONE);
     winningsIcon.setVisibility(View.GONE);

     // Losses that allow a rematch switch the button to the accept image and launch a new match
     // through the MatchListener.
     if(streamItem.match.canChallengeRematch()) {
      launchPlay.setImageResource(R.drawable.btn_stream_accept);
      rematchText.setText(R.string.skz_match_rematch);
      launchPlay.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View v) {
        listener.launchMatch(streamItem.match);
       }
      });
     } else {
      launchPlay.setImageResource(R.drawable.btn_stream_play);
      rematchText.setText("");
      launchPlay.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View v) {
        streamButtonsListener.showTournamentsList(streamItem.match);
       }
      });
     }
    }
   }

   long time = streamItem.match.getFinishedAt().getTime();
   long now = System.currentTimeMillis();
   // Shows the finish time relative to now, with whole minutes as the finest unit.
   timestamp.setText(DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS));

   // Tapping a live event opens its leaderboards; other rows expand and collapse through the
   // toggle listener, which calls onToggle.
   if (streamItem.match.isLiveEvent()) {
    root.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      customLeaderboardListener.showLeaderboards(streamItem.match);
     }
    });
   } else {
    initializeToggleListener();
    mToggleListener.update(streamItem);
   }

   if (opponent != null) {
    setSubtitle(R.string.skz_vs, opponent.getName());
   }
  }
 }

 @Override
 public void onToggle(boolean toggled, MatchStreamItem streamItem) {
  if (toggled && streamItem.match.isLiveEvent()) {
   customLeaderboardListener.showLeaderboards(streamItem.match);
  } else {
   ViewUtils.show(item, !toggled);
   ViewUtils.show(expandable, toggled);
   if (toggled) {
    setupDetails(streamItem);
   } else {
    resetDetails();
   }
  }
 }

 /**
  * Clearing checkDone after removing its queued run makes the identity check fail in any in-flight
  * callback, so that callback will not reschedule.
  */
 public void resetDetails() {
  player_root.removeAllViews();
  handler.removeCallbacks(checkDone);
  checkDone = null;
 }

 /**
  * Builds the expanded panel. An empty players list returns before the headers, date, id or fee
  * are set.
  */
 public void setupDetails(final MatchStreamItem streamItem) {
  TextView title_winner = (TextView) ViewUtils.byId(itemView, R.id.title_winner);
  TextView title_match_type = (TextView) ViewUtils.byId(itemView, R.id.title_match_type);

  List<Player> players = streamItem.match.getPlayers();
  if (players.size() == 0) {
   return;
  }

  // Sorts the returned list in place by Player's natural ordering before the rows are added in
  // that order.
  Collections.sort(players);

  for (Player p : players) {
   int player_layout_id = R.layout.expanded_player;
   LayoutInflater v = LayoutInflater.from(root.getContext());

   View playerView = v.inflate(player_layout_id, player_root, false);

   // Only the current user's entry sets the outcome header; if the user is not among the players,
   // the header keeps its text.
   if (p.getUserId().equals(mUser.getId())) {
    if (p.isTie())
     title_winner.setText(R.string.skz_you_tied);
    else if (p.isWinner())
     title_winner.setText(R.string.skz_won);
    else
     title_winner.setText(R.string.skz_loss);
   }

   // Filling a row may start a poll when that player's game is still in progress.
   setupPlayerView(p, playerView, streamItem.match.getId());

   player_root.addView(playerView);

  }

  TextView date = (TextView) ViewUtils.byId(itemView, R.id.date);
  TextView id = (TextView) ViewUtils.byId(itemView, R.id.id);

  title_match_type.setText(streamItem.match.getName());
  title_match_type.setAllCaps(true);
  // The date and the match id share one format string that takes a single argument.
  date.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), com.lanravo.util.DateUtils.toCurrentSystemDateFormat(mContext, streamItem.match.getFinishedAt())));
  id.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), streamItem.match.getId()));

  // The context is cast to the support FragmentActivity type that LanravoCallback requires, so this
  // holder must live inside such an activity.
  ApiClient.getInstance(root.getContext()).api().getTournament(streamItem.match.getTournamentId(), new LanravoCallback<Tournament>(((FragmentActivity) root.getContext()), false) {
   // Runs when the response arrives, after bind has returned; cash tournaments show the cash fee,
   // and others show the Z fee with the Z replaced by its symbol.
   public void handleTournament(Tournament tournament) {


    TextView fee = (TextView) ViewUtils.byId(itemView, R.id.fee);
    Context c = itemView.getContext();
    if (tournament.isCash()) {
     fee.setText(c.getString(R.string.skz_match_stream_pending_cash, tournament.getCashFee()));
    } else {
     fee.setText(FontManager.instance(c).changeZStringToZSymbol(c.getString(R.string.skz_match_stream_pending_z, tournament.getZFee())));
    }
   }

   @Override
   public void failure(LanravoError error) {
    Timber.d("GetTournament: %s", error);
   }

   @Override
   public void success(Tournament tournament) {
    handleTournament(tournament);
   }

  });
 }

 /**
  * Fills one inflated player row; matchId is used only to start polling when this player is still
  * playing.
  */
 public void setupPlayerView(Player player, View v, String matchId) {

  AvatarImageView avatar = (AvatarImageView) ViewUtils.byId(v, R.id.avatar);
  avatar.setPlayerIdAndAvatar(player.getUserId(), player.getAvailableThumbnailUrl());
  TextView name = (TextView) ViewUtils.byId(v, R.id.name);
  TextView score = (TextView) ViewUtils.byId(v, R.id.score);

  TextView ticketz = (TextView) ViewUtils.byId(v, R.id.ticketz);
  TextView prize = (TextView) ViewUtils.byId(v, R.id.prize);
  ImageView prizeZView = (ImageView) ViewUtils.byId(v, R.id.view_prize_z);
  TextView title_taunt = (TextView) ViewUtils.byId(v, R.id.title_taunt);
  RelativeLayout taunt_layer = (RelativeLayout) v.findViewById(R.id.title_taunt_layer);

  LinearLayout ticketz_group = (LinearLayout) ViewUtils.byId(v, R.id.ticketz_group);
  LinearLayout prize_group = (LinearLayout) ViewUtils.byId(v, R.id.prize_group);

  // Players not in first place lose the taunt and prize sections, and the ticketz group's margins
  // are zeroed to close the gap.
  if (player.getPosition() != 1) {
   taunt_layer.setVisibility(View.GONE);
   prize_group.setVisibility(View.GONE);
   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ticketz_group.getLayoutParams();
   params.setMargins(0, 0, 0, 0);
   ticketz_group.setLayoutParams(params);
  }

  if (player.getShoutout() != null) {
   title_taunt.setText(player.getShoutout());
  } else {
   title_taunt.setText(R.string.skz_no_shout_out_yet);
  }

  // A Z prize of 0 shows the cash prize as dollars, so 0 Z with 3.0 cash reads "$3.00"; otherwise
  // the Z count is shown.
  if (player.getZPrize() == 0) {
   prizeZView.setVisibility(View.GONE);
   prize.setText(String.format("$%.2f", player.getCashPrize()));
   prize.setTextColor(v.getResources().getColor(R.color.cash_stroke_color));
  } else {
   prize.setText(player.getZPrize() + "");
   prize.setTextColor(v.getResources().getColor(R.color.z_bottom));
  }

  ticketz.setText(String.valueOf(player.getTicketzPrize()));
  ticketz.setTextColor(v.getResources().getColor(R.color.ticketz_top));


  name.setText(player.getName());

  // Aborted takes precedence over started, then the final score. The format groups thousands and
  // keeps up to two decimals, so 12345.678 becomes "12,345.68" and 10.0 becomes "10".
  if (player.isAborted()) {
   score.setText(v.getContext().getString(R.string.skz_state_aborted));
  } else if (player.isStarted()) {
   score.setText(v.getContext().getString(R.string.skz_your_score) + v.getContext().getString(R.string.skz_match_stream_game_in_progress));

   // Each started player replaces checkDone, so an earlier poll stops after its next response. The
   // first run is on a new thread, and repeats go through the handler.
   ApiClient api = ApiClient.getInstance(mContext);
   checkDone = getCheckDone(api, api.user(), matchId);
   new Thread(checkDone).start();

  } else {
   DecimalFormat f = new DecimalFormat("#,##0.##");
   score.setText(v.getContext().getString(R.string.skz_score) + f.format(player.getScore()));
  }

  // Positions 1 to 4 map to medal drawables; only positive positions load a medal.
  if (player.getPosition() > 0) {
   int medalRes = -1;

   switch (player.getPosition()) {
    case 1:
     medalRes = R.drawable.ic_medal_1st_place;
     break;
    case 2:
     medalRes = R.drawable.ic_medal_2nd_place;
     break;
    case 3:
     medalRes = R.drawable.ic_medal_3rd_place;
     break;
    case 4:
     medalRes = R.drawable.ic_medal_4th_place;
     break;
    default:
     break;
   }

   Picasso.with(v.getContext()).load(medalRes).into((ImageView) ViewUtils.byId(v, R.id.medal));
  }
 }
}
