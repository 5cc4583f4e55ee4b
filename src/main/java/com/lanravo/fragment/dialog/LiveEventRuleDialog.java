/*
 * Shows a full-screen rules dialog for a tournament, listing its prizes and letting the user mark
 * the rules as seen. No arguments are used, so setTournament must be called before the view is
 * created, since onCreateView and setPrizeViews read the tournament directly. The listener comes
 * from setListener or, on attach, from a target fragment that implements RuleListener. The submit
 * button stores the seen flag when the box is checked, dismisses the dialog, then notifies the
 * listener.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Tournament;
import com.lanravo.util.NumberUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LiveEventRuleDialog  extends OverlayDialogFragment {
    private Tournament tournament;
    private TextView matchTitle;
    View rootView;
    private CheckBox seenRuleCheckBox;
    private RuleListener listener;
    private LinearLayout prizesGroup;

    private LanravoUserPreferences prefs;

    /**
     * Told which tournament's rules were closed, whether or not the seen box was ticked.
     */
    public interface RuleListener {
        public void ruleSeen(Tournament tournament);
    }

    /**
     * Sets no arguments; call setTournament on the result before it is shown.
     */
    public static LiveEventRuleDialog newInstance() {
        LiveEventRuleDialog dialog = new LiveEventRuleDialog();
        return dialog;
    }
    /**
     * Custom prizes, when present and non-empty, replace the cash prize list entirely; when they
     * are absent, the prize list must be non-null.
     */
    private void setPrizeViews() {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        List<Tournament.CustomPrize> customPrizes = tournament.getCustomPrizes();
        List<Tournament.Prize> prizes = tournament.getPrizes();

        if(customPrizes != null) {
            // Sorts the given list object itself into descending position order, since the
            // comparator subtracts lhs from rhs.
            Collections.sort(customPrizes, new Comparator<Tournament.CustomPrize>() {
                @Override
                public int compare(Tournament.CustomPrize lhs, Tournament.CustomPrize rhs) {
                    return rhs.getPosition() - lhs.getPosition();
                }
            });
        }

        if(customPrizes != null && customPrizes.size() > 0) {
            // Walking the descending list backwards adds rows in ascending position: positions 1,
            // 3, 2 sort to 3, 2, 1 and are added as 1, 2, 3.
            for(int i = customPrizes.size() - 1; i >= 0; --i) {
                // Inflating with no parent means the row's root layout_ attributes are not turned
                // into LayoutParams; addView then applies the group's default ones.
                View v = li.inflate(R.layout.scrollview_live_event_prizes, null);
                // The stripe test uses the sorted index, so which rows are shaded depends on the
                // count: with three prizes only position 2 is shaded, with four the first and
                // third rows added are shaded.
                if(i % 2 == 1) {
                    v.setBackgroundColor(getResources().getColor(R.color.skz_live_event_rule_prize_light));
                }
                TextView customPrizeDescription = (TextView)byId(v, R.id.skz_live_event_rule_prize);
                customPrizeDescription.setText(customPrizes.get(i).getName());
                TextView customPrizePlace = (TextView)byId(v, R.id.skz_live_event_rule_position);
                customPrizePlace.setText(NumberUtils.ordinal(customPrizes.get(i).getPosition()) + getString(R.string.skz_prize_place));
                prizesGroup.addView(v);
            }
        } else {
            // Cash prizes are shown in list order, shading the rows at odd indexes, that is the
            // second, fourth and so on.
            for(int i = 0; i < prizes.size(); i++) {
                View v = li.inflate(R.layout.scrollview_live_event_prizes, null);
                if(i % 2 == 1) {
                    v.setBackgroundColor(getResources().getColor(R.color.skz_live_event_rule_prize_light));
                }
                TextView prizeValue = (TextView)byId(v, R.id.skz_live_event_rule_prize);
                prizeValue.setText(String.format(getResources().getString(R.string.skz_tournament_cash_prize_double), prizes.get(i).getCashPrize()));
                TextView prizePlace = (TextView)byId(v, R.id.skz_live_event_rule_position);
                prizePlace.setText(NumberUtils.ordinal(prizes.get(i).getPosition()) + getString(R.string.skz_prize_place));
                prizesGroup.addView(v);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        prefs = LanravoUserPreferences.instance(activity);
        // When the target fragment implements RuleListener, it replaces any listener given earlier
        // through setListener.
        if(getTargetFragment() instanceof RuleListener) {
            listener = (RuleListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFullscreen(true);
        rootView = inflater.inflate(R.layout.fragment_live_event_rule, container, false);

        seenRuleCheckBox = (CheckBox)byId(rootView, R.id.seen_rule_checkBox);
        matchTitle = (TextView)byId(rootView, R.id.match_title);
        matchTitle.setText(tournament.getName());

        prizesGroup = (LinearLayout)byId(rootView, R.id.match_prizes_group);
        setPrizeViews();
        byIdWithClick(rootView, R.id.skz_seen_rule_submit, mSubmitSeenPref);

        return rootView;
    }

    private View.OnClickListener mSubmitSeenPref = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The seen flag is stored by tournament id only when the box is ticked; the listener
            // is notified either way, after dismissing.
            if(seenRuleCheckBox.isChecked())
                prefs.setSeenLiveEvents(tournament.getId());

            LiveEventRuleDialog.this.dismiss();
            if (listener != null)
                listener.ruleSeen(tournament);
        }
    };

    public void setListener(RuleListener listener) {
        this.listener = listener;
    }

    public void setTournament(Tournament t) {
        this.tournament = t;
    }
}
