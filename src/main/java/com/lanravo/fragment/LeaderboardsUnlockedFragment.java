/*
 * Shows a full-screen, non-cancelable overlay announcing an unlocked leaderboard, built from a
 * Leaderboard passed in the fragment arguments. onCreateView fills in the prize text and art,
 * choosing either a cash look or a gradient-and-medal look, and wires the Next button. That button
 * dismisses the dialog and asks a LeaderboardFragment target to reload. A Runnable repaints the
 * time-left label and reposts itself on that label's view, with a delay that shrinks as the end
 * nears; onPause removes it and onResume starts it again.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.AutoResizeTextView;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

import java.util.Calendar;
import java.util.Date;

public class LeaderboardsUnlockedFragment extends OverlayDialogFragment {

    /**
     * Bundle key under which newInstance stores the Leaderboard parcel and onCreate reads it back.
     */
    private static final String ARG_LEADERBOARD = ".leaderboardParcel";
    private Leaderboard mLeaderboard;

    private TextView daysLeft;

    /**
     * Lets the anonymous Runnable below reach this fragment's getDialog.
     */
    private LeaderboardsUnlockedFragment getSelf() {
        return this;
    }


    public LeaderboardsUnlockedFragment() {
    }

    /**
     * Use this factory rather than the empty constructor, because onCreate expects the leaderboard
     * in the arguments.
     */
    public static LeaderboardsUnlockedFragment newInstance(Leaderboard leaderboard) {
        LeaderboardsUnlockedFragment fragment = new LeaderboardsUnlockedFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(ARG_LEADERBOARD, leaderboard);
        // With cancel disabled, Back and outside taps do not close the dialog, so the Next
        // button's dismiss is the way out.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Converts the difference between start and end date to days, hours or minutes.
     *
     * @param start the start date
     * @param end the end date
     * @return the largest non-zero difference with its unit, or an empty string
     */
    private String timeLeft(Date start, Date end) {
            Calendar startCalendar = com.lanravo.util.DateUtils.dateToCalendar(start);
            Calendar endCalendar = com.lanravo.util.DateUtils.dateToCalendar(end);


            // Each calendar field is compared on its own and the first positive one wins. Start on
            // the 10th at 14:50 and end on the 12th at 09:05 give a day difference of 2, so the
            // result is 2 with the plural day string. On one day, 14:50 to 16:10 gives an hour
            // difference of 2 even though the minute difference is -40.
            int daysDifference = endCalendar.get(Calendar.DAY_OF_MONTH) - startCalendar.get(Calendar.DAY_OF_MONTH);
            int hourssDiffernce = endCalendar.get(Calendar.HOUR_OF_DAY) - startCalendar.get(Calendar.HOUR_OF_DAY);
            int minutesDifference = endCalendar.get(Calendar.MINUTE) - startCalendar.get(Calendar.MINUTE);

            if(daysDifference > 0) {
                if (daysDifference == 1) {
                    return daysDifference + " " + getResources().getString(R.string.skz_day);
                } else {
                    return daysDifference + " " + getResources().getString(R.string.skz_days);
                }
            } else {
                if(hourssDiffernce > 0) {
                    if (hourssDiffernce == 1) {
                        return hourssDiffernce + " " + getResources().getString(R.string.skz_hour);
                    } else {
                        return hourssDiffernce + " " + getResources().getString(R.string.skz_hours);
                    }
                } else {
                    if(minutesDifference > 0) {
                        if (minutesDifference == 1) {
                            return minutesDifference + " " + getResources().getString(R.string.skz_minute);
                        } else {
                            return minutesDifference + " " + getResources().getString(R.string.skz_minutes);
                        }
                    }
                }
            }

    // Reached when no field difference is positive, for example equal dates.
    return "";

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
        // The leaderboard must be present here, since the log line and every later use dereference
        // it.
        mLeaderboard = (Leaderboard) getArguments().getParcelable(ARG_LEADERBOARD);
        Timber.d("Leaderboards Unlocked: %s", mLeaderboard.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_leaderboards_unlocked, container, false);

        daysLeft = byId(view, R.id.skz_days_left);
        // Drops any callback still queued on this view before starting a fresh chain, so two
        // chains do not repost side by side. If the dialog is not showing yet, run returns at once
        // and the call in onResume starts the updates.
        daysLeft.removeCallbacks(mTimeLeftUpdater);
        mTimeLeftUpdater.run();
        FontTextView prizeBonus = byId(view, R.id.skz_leaderboard_unlocked_prizes_title);
        AutoResizeTextView lockedTitleInPrizes = byId(view, R.id.leaderboard_locked_title_in_prizes);
        AutoResizeTextView titleGuaranteed = byId(view, R.id.leaderboard_title_guaranteed);
        ImageView leaderboardImg = byId(view, R.id.skz_leaderboard_unlocked_img);
        ImageView toolTipImg = byId(view, R.id.skz_leaderboard_medal_img);
        FontTextView toolTipText = byId(view, R.id.skz_leaderboard_earn_medal);


        // Cash styling needs both the cash flag and a nonzero prize total; a cash leaderboard with
        // zero prizes gets the gradient look. The image, tooltip image and tooltip text are
        // null-checked as the layout may lack them, while the three text views are used directly.
        if(mLeaderboard.isCash() && mLeaderboard.getTotalPrizes() != 0) {

            if (leaderboardImg != null) {
                leaderboardImg.setVisibility(View.GONE);
            }
            prizeBonus.setText(getString(R.string.skz_cash_bonus_format, mLeaderboard.getTotalPrizes()));

        } else {

            prizeBonus.setText(getString(R.string.skz_z_bonus_format, mLeaderboard.getTotalPrizes()));
            prizeBonus.setGradient(R.array.z_gradient_colors);
            lockedTitleInPrizes.setGradient(R.array.z_gradient_colors);
            titleGuaranteed.setGradient(R.array.z_gradient_colors);
            if(leaderboardImg != null) {
                leaderboardImg.setImageResource(R.drawable.icon_zgames_large);
            }
            if(toolTipImg != null) {
                toolTipImg.setImageResource(R.drawable.skz_league_z_medal);
            }
            if(toolTipText != null) {
                toolTipText.setText(getString(R.string.skz_leaderboard_earn_one_z_medal));
            }

        }

        ViewUtils.byIdWithClick(view, R.id.skz_leaderboard_unlocked_next, mNextClickListener);
        return view;
    }

    private View.OnClickListener mNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses first, then reloads only when the target is a LeaderboardFragment; any
            // other target, or none, gets no reload.
            dismiss();
            if (getTargetFragment() instanceof LeaderboardFragment) {
                ((LeaderboardFragment) getTargetFragment()).reloadHomeLeaderboard();
            }
        }
    };

    private Runnable mTimeLeftUpdater = new Runnable() {
        /**
         * Strips Ends_Preposition, if it exists.
         *
         * @param originalMessage message to strip
         * @return the stripped string
         */
        private String stripEndsPreposition(String originalMessage) {
            String preposition = getString(R.string.skz_leaderboard_ends_preposition);
            if (originalMessage.startsWith(preposition)) {
                // Removes the preposition plus one following character, taken as its separator.
                // The message must hold at least one character past the preposition for this
                // substring to be valid.
                originalMessage = originalMessage.substring(preposition.length() + 1);
            }
            return originalMessage;
        }

        @Override
        public void run() {
            // Ends the chain when the view is not built or the dialog is not showing; nothing is
            // reposted, so onResume must start it again.
            if (daysLeft == null || getSelf().getDialog() == null || !getSelf().getDialog().isShowing()) {
                return;
            }

            long now = System.currentTimeMillis();
            long leaderboardEnd = mLeaderboard.getEndsAt().getTime();
            long leaderboardTimeLeft = leaderboardEnd - now;

            // Default label relative to now. The under-an-hour case keeps it as is and only
            // reposts every 6 seconds.
            String timeLeftString = DateUtils.getRelativeTimeSpanString(leaderboardEnd).toString();

            // Past the end: within the first minute it shows the ended-now string at 333 ms ticks,
            // up to an hour it keeps the relative string at 10 s ticks, and after that the chain
            // stops.
            if (leaderboardTimeLeft < 0) {
                // Leaderboard has already ended
                if (-leaderboardTimeLeft < DateUtils.MINUTE_IN_MILLIS) {
                    timeLeftString = getString(R.string.skz_leaderboard_ended_now);
                    daysLeft.postDelayed(this, 333);
                } else if (-leaderboardTimeLeft < DateUtils.HOUR_IN_MILLIS) {
                    daysLeft.postDelayed(this, 1000 * 10);
                } // else timeLeftString should be set

            } else if (leaderboardTimeLeft < DateUtils.MINUTE_IN_MILLIS) {
                // E.g. "Ending in <x> seconds"
                if (leaderboardTimeLeft < 1000) {
                    // Cleaner time left string
                    timeLeftString = getString(R.string.skz_leaderboard_ending);
                } else {
                    // Second resolution gives a per-second countdown, refreshed every 100 ms
                    // below.
                    timeLeftString = DateUtils.getRelativeTimeSpanString(
                            leaderboardEnd, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                }
                daysLeft.postDelayed(this, 100);
            } else if (leaderboardTimeLeft < DateUtils.HOUR_IN_MILLIS) {
                // E.g. "Ending in <x> minutes"
                daysLeft.postDelayed(this, 1000 * 6);
            } else if (leaderboardTimeLeft < DateUtils.DAY_IN_MILLIS) {
                // E.g. "Ends in <y> hours, <x> minutes"
                long mod = leaderboardTimeLeft % DateUtils.HOUR_IN_MILLIS;
                // mod is the part below whole hours. With 2 h 25 min left, mod is 25 min, so a
                // 25-minute span measured from time 0 is appended after a comma with its
                // preposition stripped. A mod of a minute or less adds nothing.
                if (mod > DateUtils.MINUTE_IN_MILLIS) {
                    timeLeftString += ", " + stripEndsPreposition(DateUtils.getRelativeTimeSpanString(
                            mod, 0, DateUtils.MINUTE_IN_MILLIS).toString());
                }
                daysLeft.postDelayed(this, 1000 * 30);
            } else {
                // E.g. "Ends in <x> days, <y> hours"
                long mod = leaderboardTimeLeft % DateUtils.DAY_IN_MILLIS;
                // Subtracting mod leaves whole days, so this matches from exactly one day up to
                // just under two. With 1 day 5 h left, mod is 5 h, giving the one-day string
                // followed by a 5-hour span. This branch posts nothing, so the label holds until
                // the chain is restarted.
                if (leaderboardTimeLeft - mod == DateUtils.DAY_IN_MILLIS) {
                    timeLeftString = getString(R.string.skz_leaderboard_ends_1_day);
                }
                if (mod > DateUtils.HOUR_IN_MILLIS) {
                    timeLeftString += ", " + stripEndsPreposition(DateUtils.getRelativeTimeSpanString(
                            mod, 0, DateUtils.HOUR_IN_MILLIS).toString());
                }
            }
            // Strips a leading preposition from the assembled label before display.
            timeLeftString = stripEndsPreposition(timeLeftString);
            daysLeft.setText(timeLeftString);
            long realNow = System.currentTimeMillis();
            // Logs the wall-clock time of each repaint at verbose level.
            Timber.v("Now: %s", new Date(realNow).toGMTString());
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops the repost chain while paused; daysLeft is null if the view was never built.
        if (daysLeft != null) {
            daysLeft.removeCallbacks(mTimeLeftUpdater);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the chain; run's own guard makes this a no-op while the dialog is not showing.
        mTimeLeftUpdater.run();
    }
}
