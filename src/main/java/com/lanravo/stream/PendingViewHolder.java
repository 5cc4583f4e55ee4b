/*
 * Shows a pending match row that can expand into details. bind sets the title, and sets a subtitle
 * from the user's player state. Expanding fills a row for each player, adds a placeholder when
 * only one player has joined, and shows the entry fee and prize list fetched for the match's
 * tournament. The details area is inflated once in the constructor, and its containers are cleared
 * on each bind and collapse so rows never pile up. While a player is still playing, a Runnable
 * polls the match through a Handler every two minutes until it completes, then refreshes the
 * user's matches and posts a UserUpdateEvent.
 */
package com.lanravo.stream;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lanravo.util.DateUtils;
import com.lanravo.util.FontManager;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.FontTextView;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class PendingViewHolder extends MatchStreamItemViewHolder implements MatchStreamItemViewHolder.ToggleListener.Callback {

    /**
     * Delay between match checks in milliseconds; 120000 ms is two minutes.
     */
    static final int CHECK_DONE_INTERVAL = 120000;
    /**
     * Bound to the Looper of the thread that builds the holder, so rescheduled checks run there.
     */
    private Handler handler = new Handler();
    MatchStreamItemViewHolder.ToggleListener mToggleListener = new MatchStreamItemViewHolder.ToggleListener(this);
    CompleteViewHolder.StreamButtonsListener streamButtonsListener;
    View details;
    LinearLayout player_root;
    LinearLayout prizes_root;

    /**
     * The handler removes and reposts whatever is stored here when a response arrives, which may
     * be a newer poller than the one that sent the request.
     */
    private Runnable checkDone;

    public PendingViewHolder(View view, CompleteViewHolder.StreamButtonsListener streamButtonsListener) {
        super(view);

        // The layout must be set before the stub is inflated; the player and prize containers
        // exist only after that.
        setDetailsView(R.layout.pending_details);
        details = inflateDetails();
        player_root = (LinearLayout) details.findViewById(R.id.players);
        prizes_root = (LinearLayout) details.findViewById(R.id.prizes);

        this.streamButtonsListener = streamButtonsListener;
    }

    /**
     * Each run requests the match once; a failed request is only logged and nothing is
     * rescheduled, so polling stops.
     */
    private Runnable getCheckDone(final ApiClient apiClient, final UserApi userApi, final String matchId) {
        return new Runnable() {
            @Override
            public void run() {
                userApi.getMatch(mUser.getId(), matchId, new retrofit.Callback<Match>() {

                    public void handleMatch(Match match, Response response) {
                        // If match is complete, then get outta here
                        if (match.isCompleted()) {
                            handler.removeCallbacks(checkDone);
                            apiClient.updateUserMatches(null);
                            BusProvider.getInstance().post(new UserUpdateEvent());
                        } else {
                            // Check again later
                            handler.removeCallbacks(checkDone);
                            // Removing before posting keeps at most one queued check for this
                            // runnable, so repeated responses do not multiply the polling.
                            handler.postDelayed(checkDone, CHECK_DONE_INTERVAL);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Timber.e(error, "Could not get match");
                    }

                    @Override
                    public void success(Match match, Response response) {
                        handleMatch(match, response);
                    }

                });
            }
        };
    }

	@Override
	public void bind(int position, AdapterItem item) {

		super.bind( position, item );
		// Clears player and prize rows left by the item this recycled holder showed before.
		this.resetDetails();
		MatchStreamItem mItem = (MatchStreamItem) item;

		if (mUser != null) {

			if (!"PENDING".equals( mItem.match.getCategory() )) {
				title.setText( R.string.skz_your_turn );
				for (Player player : mItem.match.getPlayers()) {
					if (!player.getUserId().equals( mUser.getId() )) {
						setSubtitle( R.string.skz_their_score, player.getScore() );
						break;
					}
				}
			} else {
				title.setText( R.string.skz_awaiting_challenger );

				// A rematch title is the awaiting-rematch text, a space and the opponent's name;
				// without an opponent the awaiting-challenger title stays.
				if ( mItem.match.isRematch() ) {
					Player opponent = getOpponent( mItem );
					if (opponent != null) {
						title.setText(root.getContext().getText(R.string.skz_awaiting_rematch) + " " + opponent.getName());
					}
				}

                // States are checked in the order aborted, started, pending; only a player in none
                // of them shows a numeric score.
                Player player = getUser( mItem );
                if (player != null) {
                    if (player.isAborted()) {
                        setSubtitle(R.string.skz_your_score, itemView.getContext().getString(R.string.skz_state_aborted));
                    } else if (player.isStarted()) {
                        setSubtitle(R.string.skz_your_score, itemView.getContext().getString(R.string.skz_match_stream_playing_now));
                    } else if (player.isPending()) {
                        setSubtitle(R.string.skz_your_score, itemView.getContext().getString(R.string.skz_match_stream_waiting));
                    } else {
                        setSubtitle(R.string.skz_your_score, getUser(mItem).getScore());
                        ApiClient apiClient = ApiClient.getInstance(mContext);
                        // Only stores a poller for this match; nothing here runs it, but a queued
                        // handler repost uses whatever checkDone holds.
                        checkDone = getCheckDone(apiClient, apiClient.user(), mItem.match.getId());
                    }
                }
			}

    		// An expanded item rebuilds its rows because resetDetails cleared them; a collapsed
    		// one shows the row and hides the expandable group.
    		if ( mItem.toggled ) {
    			setupDetails( mItem );
    		} else {
    			ViewUtils.show( itemView, !mItem.toggled );
    			ViewUtils.show( expandable, mItem.toggled );
    		}
		}
	}

    @Override
    public void onToggle( boolean toggled, MatchStreamItem item ) {
        // Here item is the collapsed row view, not the parameter: expanding hides it and shows the
        // expandable group, and collapsing does the reverse.
        ViewUtils.show( this.item, !toggled );
        ViewUtils.show( expandable, toggled );
        if (toggled) {
            setupDetails( item );
        } else {
            // Clearing on collapse stops the next expand from adding a second set of rows.
            resetDetails();
        }
    }

    public void resetDetails() {
        player_root.removeAllViews();
        prizes_root.removeAllViews();
    }

	public void setupDetails( MatchStreamItem mItem ) {

        TextView type = ViewUtils.byId(itemView, R.id.title_match_type);
        List<Player> players = mItem.match.getPlayers();

        // With no players nothing is filled in, including the fee, date and ID.
        if (players.size() == 0) {
            return;
        }

        // Sorts the match's own list in place by Player's natural ordering, so later readers of
        // getPlayers see this order too.
        Collections.sort(players);

        // Player details
        for (Player player : players) {
            // Inflated with attachToRoot false so the row gets player_root's layout params, then
            // added explicitly.
            View expandedPendingPlayer =
                    LayoutInflater.from(root.getContext()).inflate(R.layout.expanded_pending_player, player_root, false);

            setupPlayerView(player, expandedPendingPlayer, mItem.match.getId());

            player_root.addView(expandedPendingPlayer);
        }

        // One player means no opponent has joined yet, so a placeholder row with the unknown
        // avatar and a searching label follows.
        if (players.size() == 1) {
            // Placeholder row for the challenger still being searched for
            View expandedPendingPlayer =
                LayoutInflater.from(root.getContext()).inflate(R.layout.expanded_pending_player, player_root, false);

            ImageView placeholder = ViewUtils.byId(expandedPendingPlayer, R.id.avatar);
            Picasso.with(expandedPendingPlayer.getContext()).load(R.drawable.avatar_unknown).into(placeholder);

            TextView nameText = ViewUtils.byId(expandedPendingPlayer, R.id.name);
            TextView scoreText = ViewUtils.byId(expandedPendingPlayer, R.id.score);
            nameText.setText(expandedPendingPlayer.getContext().getString(R.string.skz_awaiting_challenger));
            scoreText.setText(expandedPendingPlayer.getContext().getString(R.string.skz_searching));

            ImageView medal = ViewUtils.byId(expandedPendingPlayer, R.id.medal);
            Picasso.with(expandedPendingPlayer.getContext()).load(R.drawable.ic_match_waiting).into(medal);

            player_root.addView(expandedPendingPlayer);
        }

        ApiClient apiClient = ApiClient.getInstance(root.getContext());
        // The fee and prizes arrive asynchronously; the row's context is cast to FragmentActivity
        // for LanravoCallback, so it must be one.
        apiClient.api().getTournament(mItem.match.getTournamentId(), new LanravoCallback<Tournament>((FragmentActivity) root.getContext()) {

            public void handleTournament(Tournament tournament) {
                TextView feeText = ViewUtils.byId(itemView, R.id.fee);
                // Cash tournaments show the cash fee; others format the Z fee and swap the Z text
                // for its symbol.
                if (tournament.isCash()) {
                    feeText.setText( itemView.getContext().getString( R.string.skz_match_stream_pending_cash, tournament.getCashFee() ) );
                } else {
                    feeText.setText( FontManager.instance( itemView.getContext() ).changeZStringToZSymbol( itemView.getContext().getString( R.string.skz_match_stream_pending_z, tournament.getZFee() ) ) );
                }

                setupPrizesDetails(tournament);
            }

            @Override
            public void failure(LanravoError lanravoError) {
                // On failure the fee text and prize rows are left as they were.
                Timber.d("GetTournament: %s", lanravoError );
            }

            @Override
            public void success(Tournament tournament) {
                handleTournament( tournament );
            }

        });

        TextView date = ViewUtils.byId(itemView, R.id.date);
        TextView id = ViewUtils.byId(itemView, R.id.id);

        type.setText(mItem.match.getName());
        type.setAllCaps(true);

        date.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space),
            DateUtils.toCurrentSystemDateFormat( mContext, mItem.match.getStartedAt())
        ));

        id.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space),
            mItem.match.getId()
        ));
	}

    /**
     * Fills one player row; a player still in the game also starts a poller for matchId.
     */
    public void setupPlayerView(Player player, final View playerView, final String matchId) {
        AvatarImageView avatar = ViewUtils.byId(playerView, R.id.avatar);
        avatar.setPlayerIdAndAvatar(player.getUserId(), player.getAvailableThumbnailUrl());

        TextView nameText = ViewUtils.byId(playerView, R.id.name);
        TextView scoreText = ViewUtils.byId(playerView, R.id.score);
        nameText.setText(player.getName());
        if (player.isAborted()) {
            scoreText.setText(playerView.getContext().getString(R.string.skz_state_aborted));
        } else if (player.isStarted()) {
            scoreText.setText(playerView.getContext().getString(R.string.skz_score) +
                playerView.getContext().getString(R.string.skz_match_stream_game_in_progress));

            // The first check runs on a new thread; later checks go through the handler after each
            // response.
            ApiClient apiClient = ApiClient.getInstance(mContext);
            checkDone = getCheckDone(apiClient, apiClient.user(), matchId );
            new Thread(checkDone).start();
        } else if (player.isPending()) {
            scoreText.setText(playerView.getContext().getString(R.string.skz_score) +
                    playerView.getContext().getString(R.string.skz_match_stream_waiting));
        } else {
            // Same format as the subtitle, so 1500 shows as "1,500" and 2.5 as "2.5".
            DecimalFormat df = new DecimalFormat("#,##0.##");
            String scoreStr = df.format(player.getScore());
            scoreText.setText(playerView.getContext().getString(R.string.skz_score) + scoreStr);
        }

        // A positive position gets the finished icon; zero or below gets the waiting icon.
        if (player.getPosition() > 0) {
            ImageView medal = ViewUtils.byId(playerView, R.id.medal);
            Picasso.with(playerView.getContext()).load(R.drawable.ic_match_finished).into(medal);
        } else {
            ImageView medal = ViewUtils.byId(playerView, R.id.medal);
            Picasso.with(playerView.getContext()).load(R.drawable.ic_match_waiting).into(medal);
        }
    }

    public void setupPrizesDetails(Tournament tournament) {
        List<Tournament.Prize> prizes = tournament.getPrizes();

        // An empty list returns before clearing, so earlier prize rows and visibility stay
        // untouched.
        if (prizes.size() == 0) {
            return;
        }

        prizes_root.removeAllViews();
        prizes_root.setVisibility(View.VISIBLE);

        // Sorts the tournament's own list in place by Prize's natural ordering.
        Collections.sort(prizes);

        for (Tournament.Prize prize : prizes) {
            View pendingPrize = LayoutInflater.from(root.getContext()).inflate(R.layout.expanded_pending_prize, prizes_root, false);

            setupPrizesView(prize, pendingPrize);
            prizes_root.addView(pendingPrize);
        }
    }

    public void setupPrizesView(Tournament.Prize prize, View prizeView) {
        FontTextView tv = ViewUtils.byId(prizeView, R.id.skz_prize_value);
        // A positive cash prize takes precedence over any Z prize: the Z icon is hidden and the
        // cash amount is formatted; otherwise the Z icon shows beside the raw Z number.
        if (prize.getCashPrize() > 0f) {
            ViewUtils.byId(prizeView, R.id.skz_vs_prize_z).setVisibility(View.GONE);
            tv.setText(
                prizeView.getContext().getString(
                    R.string.skz_tournament_cash_prize_double,
                    prize.getCashPrize()
                )
            );
            tv.setGradient(R.array.cash_gradient_colors);
        } else {
            ViewUtils.byId(prizeView, R.id.skz_vs_prize_z).setVisibility(View.VISIBLE);
            tv.setText("" + prize.getZPrize());
            tv.setGradient(R.array.z_gradient_colors);
        }

        final View avatar = ViewUtils.byId(prizeView, R.id.avatar);
        Picasso.with(prizeView.getContext()).load(R.drawable.avatar_unknown).into((ImageView) avatar);

        if (prize.getPosition() > 0) {
            int medalRes = -1;
            // Positions 1 to 4 each choose their own medal drawable.
            switch (prize.getPosition()) {
                case 1:
                    medalRes = R.drawable.ic_medal_1st_place_avatar;
                    break;

                case 2:
                    medalRes = R.drawable.ic_medal_2nd_place_avatar;
                    break;

                case 3:
                    medalRes = R.drawable.ic_medal_3rd_place_avatar;
                    break;

                case 4:
                    medalRes = R.drawable.ic_medal_4th_place_avatar;
                    break;
            }
            final View medal = ViewUtils.byId(prizeView, R.id.medal);
            Picasso.with(prizeView.getContext()).load(medalRes).into((ImageView) medal);
        }
    }
}
