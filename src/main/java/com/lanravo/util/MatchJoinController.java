/*
 * Routes a request to play a tournament match toward the versus screen. promptForPlayAgain() asks
 * for confirmation once and then calls startMatch(). startMatch() may first show a live event's
 * rules dialog, or fetch the tournament by the match's id when only the match is known. Each
 * successful route ends in showVersusFragment(), which checks the user's cash and Z balances
 * against the entry fees before showing VersusFragment. The "prize" and "vs" tags stop a second
 * copy from opening while one is already shown.
 */
package com.lanravo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanravo.R;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InsufficientFundsDialog;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import timber.log.Timber;

public class MatchJoinController {
    /**
     * The flag is set only when the user taps Yes, so declining brings the question back next
     * time. Once it is accepted, later calls go straight to startMatch().
     */
    public static void promptForPlayAgain(final LanravoActivity activity, final Tournament tournament, final Match match) {
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);

        if (prefs.hasSeenPlayAgainPrompt()) {
            startMatch(tournament, match, activity);
            return;
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder
                    .setMessage("Do you want to play a new match with the same stakes?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            prefs.setHasSeenPlayAgainPrompt(true);
                            startMatch(tournament, match, activity);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private static void showVersusFragment(Tournament tournament, Match match, LanravoActivity activity) {
        User user = LanravoUserPreferences.instance(activity).getUser();

        // Either balance below its fee blocks the match. A balance equal to the fee passes.
        if (user.getCashBalance() < tournament.getCashFee() || user.getZBalance() < tournament.getZFee()) {
            InsufficientFundsDialog.show(activity.getSupportFragmentManager());
        } else if (activity.getSupportFragmentManager().findFragmentByTag("vs") == null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                    .addToBackStack("vs");

            // The four animations are, in order, enter, exit, and the pop enter and pop exit used
            // when Back reverses this back-stack entry.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                    R.anim.slide_in_qtr_left, R.anim.slide_out_right);

            VersusFragment.newInstance(tournament, match)
                    .show(transaction, "vs");
        }
    }

    public static void startMatch(final Tournament tournament, final Match match, final LanravoActivity activity) {
        // A live event shows its rules once per tournament; when they have been seen, the versus
        // screen opens with the match.
        if (tournament != null && tournament.isLiveEvent() && !activity.mPrefs.hasSeenLiveEvent(tournament.getId())) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("prize");
            // If a rules dialog tagged "prize" is already showing, this call does nothing.
            if (fragment == null) {
                LiveEventRuleDialog d = LiveEventRuleDialog.newInstance();
                d.setTournament(tournament);
                d.setListener(new LiveEventRuleDialog.RuleListener() {

                    public void ruleSeen(Tournament t) {
                        // The versus screen opens only from this listener, with the tournament the
                        // dialog hands back.
                        showVersusFragment(t, match, activity);
                    }
                });
                d.show(fragmentManager, "prize");
            }
        } else if (tournament == null && match != null) {
            Timber.d("Launch Match: %s, rematch = %B", match, match.isRematch());
            activity.showProgressModal();
            ApiClient.getInstance(activity).api().getTournament(match.getTournamentId(), new Callback<Tournament>() {
                public void success(Tournament tournament, Response response) {
                    onTournamentFetched(tournament, response);
                }

                public void onTournamentFetched(Tournament tournament, Response response) {
                    activity.hideProgressModal();
                    showVersusFragment(tournament, match, activity);
                }

                // On failure no match starts; the user sees an error dialog and a toast.
                public void failure(RetrofitError error) {
                    activity.hideProgressModal();

                    // Show the error state
                    GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true)
                            .show(activity.getSupportFragmentManager());
                    activity.placeholderToast("Error fetching tournament!");
                }
            });
        } else {
            // The remaining cases pass the given tournament straight to the fund check.
            showVersusFragment(tournament, match, activity);
        }
    }
}
