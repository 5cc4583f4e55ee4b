package com.lanravo.stream;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

import java.text.DecimalFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} for matches where it is the user's turn.
 */
public class YourTurnViewHolder extends MatchStreamItemViewHolder {

    private final TextView rematchText;
    ImageButton accept;
    ImageButton reject;
    CustomLeaderboardListener customLeaderboardListener;
    private Context mContext;
    private Match mMatch;

    StreamAdapter.MatchListener listener;

    /**
     * Instantiates a {@link com.lanravo.stream.YourTurnViewHolder} from the given
     * {@link android.view.View} and {@link StreamAdapter.MatchListener}.
     *
     * @param v                       The view represented by this YourTurnViewHolder
     * @param listener                The {@link StreamAdapter.MatchListener} to handle match events
     * @param customLeaderboardListener The {@link CustomLeaderboardListener} to handle
     *                                clicks on live event Matches.
     */
    public YourTurnViewHolder(View v, StreamAdapter.MatchListener listener, CustomLeaderboardListener customLeaderboardListener) {
        super(v);
        mContext = v.getContext();
        this.listener = listener;
        this.customLeaderboardListener = customLeaderboardListener;
        accept = (ImageButton) ViewUtils.byId(v, R.id.accept);
        reject = (ImageButton) ViewUtils.byId(v, R.id.reject);
        rematchText = (TextView) ViewUtils.byId(v, R.id.rematch_text);
    }

    /**
     * Builds the decline callback; on success the parent listener drops this match by id and
     * refreshes, on failure only a toast is shown.
     */
    private Callback<Response> getDeclineMatchResponse() {
        final Match declinedMatch = mMatch;
        return new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                onSuccess(response,response2);
            }
            public void onSuccess(Response data, Response response) {
                // Uses the match captured when the request was sent, so a holder rebound
                // meanwhile still removes the declined match.
                listener.deleteAndRefreshMatches(declinedMatch.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                ViewUtils.placeholderToast(mContext, mContext.getString(R.string.skz_error_decline_match));
            }
        };
    }

    @Override
    public void bind(int position, AdapterItem item) {
        super.bind(position, item);
        final MatchStreamItem matchItem = (MatchStreamItem) item;
        // Kept in a field so the decline callback can take the match bound when the request is
        // sent.
        mMatch = matchItem.match;
        final Player regularOpponent = getOpponent(matchItem);

        // Title is the match name only when an opponent is found; with no opponent the title keeps
        // whatever the previous binding left.
        if (regularOpponent != null) {
            title.setText(matchItem.match.getName());
        }

        // Rematch rows show the opponent name, the rematch subtitle and both buttons; other rows
        // hide reject and the rematch text.
        if (matchItem.match.isRematch()) {
            if (regularOpponent != null) {
                title.setText(regularOpponent.getName());
            }

            subtitle.setText(R.string.skz_rematch_subtitle);
            rematchText.setText(R.string.skz_match_rematch);
            rematchText.setVisibility(View.VISIBLE);
            reject.setVisibility(View.VISIBLE);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.launchMatch(matchItem.match);
                }
            });
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining goes to the server first; the row is removed only in the success
                    // callback.
                    ApiClient.getInstance(mContext).user().declineMatch(
                            mUser.getId(), matchItem.match.getId(), getDeclineMatchResponse());
                }
            });
        } else {
            // Assumed non-null here, since its score is formatted below.
            Player regularUser = getUser(matchItem);
            title.setText(matchItem.match.getName());
            // Show the player in position 1, falling back to the first player
            Player opponent = matchItem.match.getPlayers().get(0);
            for (Player player : matchItem.match.getPlayers()) {
                if (player.getPosition() == 1) {
                    opponent = player;
                    break;
                }
            }

            avatar.setPlayerIdAndAvatar(opponent.getId(), opponent.getAvatarUrl());
            // The pattern comes from a string resource, so digit grouping and decimals can vary by
            // locale resources.
            final DecimalFormat decimalFormat = new DecimalFormat(mContext.getString(R.string.skz_score_decimal_format));
            String scoreText = decimalFormat.format(regularUser.getScore());
            // The format string is read as HTML, so markup in it styles the score text.
            subtitle.setText(Html.fromHtml(String.format(mContext.getString(R.string.skz_your_turn_score_title_format), scoreText)));

            accept.setImageResource(R.drawable.btn_match_stream_tb_play);

            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.launchMatch(matchItem.match);
                }
            });

            // These views are hidden here and made visible again in the rematch branch.
            rematchText.setVisibility(View.GONE);
            reject.setVisibility(View.GONE);
        }
        // Set on every bind so the click always refers to the current match; clicks on
        // non-live-event matches do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (matchItem.match.isLiveEvent()) {
                    customLeaderboardListener.showLeaderboards(matchItem.match);
                }
            }
        });
    }

    /**
     * Handles click events on items in the Stream related to live event matches.
     */
    public interface CustomLeaderboardListener {
        void showLeaderboards(Match match);
    }
}
