package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.TermsOfServiceDialog;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.Calendar;

/**
 * The age check before a Ticketz prize is claimed: asks for the birth date, and only a user aged
 * 18 or more gets through. Then the birth date is recorded as given
 * (LanravoUserPreferences.setHasSetBirthDate) and the target fragment is told
 * (AgeListener.ageIsOver18); a younger user sees a notice and stays here.
 */
public class CaptureAgeFragment extends OverlayDialogFragment {

    /**
     * Age in whole years, measured from the birth date to today.
     */
    private static final int MINIMUM_AGE = 18;

    public interface AgeListener {
        void ageIsOver18();
    }

    private DatePicker mBirthDate;
    private View mUnderAgeNotice;

    public static CaptureAgeFragment newInstance() {
        return new CaptureAgeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.skz_fragment_capture_age, container, false);
        mBirthDate = ViewUtils.byId(root, R.id.skz_capture_age_birth_date);
        // No birth date in the future can be picked.
        mBirthDate.setMaxDate(System.currentTimeMillis());
        mUnderAgeNotice = ViewUtils.byId(root, R.id.skz_capture_age_under_age);

        ViewUtils.byIdWithClick(root, R.id.skz_capture_age_terms, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsOfServiceDialog.newInstance().show(getFragmentManager(),
                        TermsOfServiceDialog.TERMS_OF_SERVICE_DIALOG_KEY);
            }
        });
        ViewUtils.byIdWithClick(root, R.id.skz_capture_age_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAge();
            }
        });
        ViewUtils.byIdWithClick(root, R.id.skz_capture_age_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    private void confirmAge() {
        // The user is old enough when the 18th birthday is today or earlier.
        Calendar adultFrom = Calendar.getInstance();
        // Clears the time fields, so the threshold is midnight starting the 18th birthday. Born on
        // day D of year Y, the user passes from midnight of D in year Y+18.
        adultFrom.clear();
        // DatePicker and Calendar both count months from 0. A 29 February birth date rolls over to
        // 1 March in a non-leap year.
        adultFrom.set(mBirthDate.getYear() + MINIMUM_AGE, mBirthDate.getMonth(), mBirthDate.getDayOfMonth());
        if (adultFrom.after(Calendar.getInstance())) {
            ViewUtils.show(mUnderAgeNotice, true);
            return;
        }
        // Recorded before the listener is told, so it can already rely on the flag.
        LanravoUserPreferences.instance(getActivity()).setHasSetBirthDate(true);
        dismiss();
        // No callback when there is no target or it is not an AgeListener.
        if (getTargetFragment() instanceof AgeListener) {
            ((AgeListener) getTargetFragment()).ageIsOver18();
        }
    }
}
