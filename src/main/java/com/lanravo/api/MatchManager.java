/*
 * Submits match results and builds the end-of-match summary. submit and abort send a score patch
 * for the user's player in the match and report back through a MatchEvent on SingletonBus.
 * fetchSummary first refreshes the user's matches from the server into the local database. It then
 * reads the completed matches not yet marked seen, adds up the user's prizes across their players,
 * marks those matches seen and posts a MatchSummaryEvent.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Bus;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.util.LanravoPreferences;
import timber.log.Timber;

import io.database.CursorIterator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchManager {
    public static final Bus EVENTS = new Bus();
    private ApiClient mClient;
    private LanravoDBHelper mDb;
    private LanravoPreferences mPrefs;


    public MatchManager(Context context) {
        mClient = ApiClient.getInstance(context);
        mDb = LanravoDBHelper.getInstance(context);
        mPrefs = LanravoPreferences.instance(context);
    }

    /**
     * When the user has no player in this match, no request is sent and an empty MatchEvent is
     * posted, the same as on a network failure; subscribers tell the cases apart by whether the
     * event carries a match.
     */
    private void submit(User user, Match match, UserApi.MatchPatch patch) {

        Player player = match.getPlayerByUser(user);
        if (player != null) {
            // The action string names match, player, score and state; e.g. match m1, player p7,
            // score 1200, state FINISHED gives "SUBMIT-m1-p7-1200-FINISHED", and an abort gives
            // "SUBMIT-m1-p7-ABORT-ABORTED".
            String action = "SUBMIT-" + match.getId() + "-" + player.getId() + "-" +
                    (patch.score == null ? "ABORT" : patch.score) + "-" + patch.state;
            mClient.user().updateScore(user.getId(), match.getId(), player.getId(), action, patch,
                    new Callback<Match>() {
                        @Override
                        public void success(Match match, Response response) {

                            // Posts the match the server returned, since this parameter shadows
                            // the one passed in.
                            SingletonBus.INSTANCE.post(new MatchEvent(match));
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            SingletonBus.INSTANCE.post(new MatchEvent());
                        }
                    });
        } else {
            SingletonBus.INSTANCE.post(new MatchEvent());
        }
    }

    public void abort(User user, Match match) {
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "ABORTED";
        submit(user, match, patch);
    }

    public void fetchSummary(final User user, Context context, final FragmentManager fragmentManager) {
        // The dialog is dismissed on both the completion and the error path of the refresh.
        ProgressModalDialog.show(fragmentManager);

        mClient.updateUserMatches(context, fragmentManager, new ApiCommon.CompletionCallback() {
            @Override
            public void complete() {
                ProgressModalDialog.dismiss(fragmentManager);
                // Keyed by match id so each loaded player can be attached to its match below.
                Map<String, Match> matches = getNewMatches("COMPLETED");

                Timber.d("Matches = " + matches);
                // Joins the ids with commas, e.g. "m1,m2"; with no new matches the string is
                // empty.
                StringBuilder builder = new StringBuilder();
                for (Match match : matches.values()) {
                    builder.append(match.getId()).append(",");
                }
                if(builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                List<Player> players = getMyResults(builder.toString());

                final MatchSummaryEvent event = new MatchSummaryEvent();
                for (Player player : players) {
                    // Prizes count only for players whose user id is the given user's, but every
                    // loaded player is attached to its match.
                    if (player.getUserId().equals(user.getId())) {
                        event.totalCash += player.getCashPrize();
                        event.totalZ += player.getZPrize();
                        event.totalTicketz += player.getTicketzPrize();
                    }
                    matches.get(player.getMatchId()).addPlayer(player);
                }
                event.matches = new ArrayList<Match>(matches.values());
                markAsSeen(event.matches);
                SingletonBus.INSTANCE.post(event);
            }

            @Override
            public void error(Exception exception) {
                // On failure subscribers get an empty MatchSummaryEvent.
                ProgressModalDialog.dismiss(fragmentManager);
                SingletonBus.INSTANCE.post(new MatchSummaryEvent());
            }
        });
    }

    public List<Player> getMyResults(String matchIds) {
        // The ids are placed into the SQL text as given, without bind arguments.
        return mDb.query(Player.class).where("matchRemoteId IN (" + matchIds + ")").toList();
    }

    /**
     * Returns matches of the given category whose seen column is not 'true' or is NULL, keyed by
     * id, so a repeated id keeps the last row read; the cursor is closed afterwards, and a failure
     * to close is only logged.
     */
    public Map<String, Match> getNewMatches(String category) {
        CursorIterator iterator = mDb.query(Match.class)
                .where("category = ?", category)
                .whereAnd("seen <> 'true' OR seen is NULL")
                .cursorIterator();
        Map<String, Match> ret = new android.support.v4.util.ArrayMap<String, Match>();
        Match match;
        while (iterator.hasNext()) {
            match = (Match) iterator.next();
            ret.put(match.getId(), match);
        }
        try {
            iterator.close();
        } catch (Exception e) {
            Timber.e("Error closing cursors");
        }
        return ret;
    }

    /**
     * All matches are flagged first and then written in a single bulk upsert.
     */
    public void markAsSeen(List<Match> matches) {
        for (Match match : matches) {
            match.setSeen();
        }
        mDb.bulkUpsert(matches.toArray(new Match[0]));
    }

    /**
     * A finished submission carries the score, whereas abort leaves the score null, which the
     * action string shows as ABORT.
     */
    public void submit(User user, Match match, BigDecimal score) {
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = score;
        submit(user, match, patch);
    }
}
