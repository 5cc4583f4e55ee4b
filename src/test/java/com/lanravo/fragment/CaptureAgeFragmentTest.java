/*
 * Checks the age dialog on the boundary day, with no server involved. A birth date one day short
 * of 18 years keeps the listener uncalled, records nothing and shows the under-age view. A birth
 * date exactly 18 years back calls ageIsOver18 once, records the birth date and dismisses the
 * dialog. Claim is the target fragment and only counts the calls.
 */
package com.lanravo.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import com.lanravo.R;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The age check TicketzDetailsFragment runs before a prize is claimed: only a user aged 18 or more
 * gets through, and only then is the birth date recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureAgeFragmentTest {

    /**
     * The dialog's target fragment; over18 counts ageIsOver18 calls.
     */
    public static class Claim extends Fragment implements CaptureAgeFragment.AgeListener {
        int over18;

        @Override
        public void ageIsOver18() {
            over18++;
        }
    }

    @Test
    public void lets18YearOldsThroughOnly() {
        // setup() takes the activity to resumed, so fragments can be added and shown.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Claim claim = new Claim();
        activity.getSupportFragmentManager().beginTransaction().add(claim, "claim").commit();
        CaptureAgeFragment ageCheck = CaptureAgeFragment.newInstance();
        ageCheck.setTargetFragment(claim, 0);
        ageCheck.show(activity.getSupportFragmentManager(), "age");
        // Runs the show transaction now, so getDialog and its views exist.
        activity.getSupportFragmentManager().executePendingTransactions();
        DatePicker birthDate = (DatePicker) ageCheck.getDialog().findViewById(R.id.skz_capture_age_birth_date);
        Calendar today = Calendar.getInstance();

        // 18 tomorrow: turned away, nothing recorded.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow's day and month, 18 years back, puts the 18th birthday one day away.
        // Calendar.MONTH is 0-based, as DatePicker expects, so it is passed unchanged.
        birthDate.updateDate(tomorrow.get(Calendar.YEAR) - 18, tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        ageCheck.getDialog().findViewById(R.id.skz_capture_age_confirm).performClick();
        assertEquals(0, claim.over18);
        assertFalse(LanravoUserPreferences.instance(activity).hasSetBirthDate());
        // The same dialog stays open with its under-age view visible, so the next attempt reuses
        // it.
        assertTrue(ageCheck.getDialog().findViewById(R.id.skz_capture_age_under_age).isShown());

        // 18 today: through.
        birthDate.updateDate(today.get(Calendar.YEAR) - 18, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Today's date 18 years back is the first date that passes.
        ageCheck.getDialog().findViewById(R.id.skz_capture_age_confirm).performClick();
        assertEquals(1, claim.over18);
        assertTrue(LanravoUserPreferences.instance(activity).hasSetBirthDate());
        // The dismissal is a fragment transaction, so it is flushed before isAdded is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(ageCheck.isAdded());
    }
}
