/*
 * Shows a slide-up screen describing the user's ticketz tier: the current medal and its goal,
 * faded previous and next medals with their goals, the balance, a progress bar, the multiplier and
 * an expiry date at the end of the month. show adds the fragment once per manager under its tag.
 * onCreate reads the ticketz info from stored user preferences into mInfo. onCreateView inflates
 * the layout, shows a progress modal and requests the tier status. The callback fills that same
 * view through setupUI and hides the modal, so mInfo must already be set by onCreate.
 */
package com.lanravo.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.TicketzTierStatus;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit.LanravoError;

public class TicketzInfoFragment extends BaseLanravoFragment {

    private static final String TAG = TicketzInfoFragment.class.getCanonicalName();

    private User.TicketzInfo mInfo;

    /**
     * Maps the multiplier to an index in the tiers list: 2→1, 3→2, 4→3 and 6→4, and returns that
     * tier's ticketz. Any other value, including 1 and 5, returns 0. For example, multiplier 3
     * returns tiers.get(2).getTicketz(). Multiplier 6 needs at least five tiers in the list.
     */
    private int currentTierValue(final TicketzTierStatus tierStatus) {
        switch (mInfo.getMultiplier()) {
        default: {
            return 0;
        }
        case 2: {
            return tierStatus.getTiers().get(1).getTicketz();
        }
        case 3: {
            return tierStatus.getTiers().get(2).getTicketz();
        }
        case 4: {
            return tierStatus.getTiers().get(3).getTicketz();
        }
        case 6: {
            return tierStatus.getTiers().get(4).getTicketz();
        }
        }
    }

    /**
     * The inflated view is passed in so that the asynchronous callback can fill the view that
     * onCreateView returned.
     */
    private void getTicketzTierStatus(final View inflaterView) {
        ApiClient.getInstance(getActivity()).api()
            .getTicketzTierStatus(new LanravoCallback(getActivity()) {
                public void onTierStatusLoaded(final TicketzTierStatus status) {
                    // The response can arrive after the fragment is detached, and setupUI calls
                    // getString, which needs an attached fragment. In that case the method returns
                    // before hiding the modal.
                    if (!isAdded()) { return; }
                    setupUI(inflaterView, status);
                    TicketzInfoFragment.this.hideProgressModal();
                    Timber.i("TicketzTierStatus");
                }

                @Override
                public void failure(LanravoError error) {
                    TicketzInfoFragment.this.hideProgressModal();
                    Timber.i(error.toString());
                }

                @Override
                public void success(Object data) {
                    onTierStatusLoaded((TicketzTierStatus) data);
                }
            });
    }

    /**
     * Uses the index one below currentTierValue: 2→0, 3→1, 4→2 and 6→3, with 0 for any other
     * multiplier. For example, multiplier 4 reads tiers.get(2), which is the same entry
     * currentTierValue reads for multiplier 3.
     */
    private int previousTierValue(final TicketzTierStatus tierStatus) {
        switch (mInfo.getMultiplier()) {
        default: {
            return 0;
        }
        case 2: {
            return tierStatus.getTiers().get(0).getTicketz();
        }
        case 3: {
            return tierStatus.getTiers().get(1).getTicketz();
        }
        case 4: {
            return tierStatus.getTiers().get(2).getTicketz();
        }
        case 6: {
            return tierStatus.getTiers().get(3).getTicketz();
        }
        }
    }

    /**
     * Multiplier 5 shares the 4x medal. Every value that is not listed, such as 0 or 1, gets the
     * 1x medal.
     */
    private void setTierLarge(final ImageView imageView, final int multiplier) {
        switch (multiplier) {
        case 2: {
            imageView.setImageResource(R.drawable.ic_2x_tier_medal_lrg);
            break;
        }
        case 3: {
            imageView.setImageResource(R.drawable.ic_3x_tier_medal_lrg);
            break;
        }
        case 4:
        case 5: {
            imageView.setImageResource(R.drawable.ic_4x_tier_medal_lrg);
            break;
        }
        case 6: {
            imageView.setImageResource(R.drawable.ic_6x_tier_medal_lrg);
            break;
        }
        default: {
            imageView.setImageResource(R.drawable.ic_1x_tier_medal_lrg);
            break;
        }
        }
    }

    private void setupUI(final View view, final TicketzTierStatus status) {
        setTierLarge((ImageView) byId(view, R.id.skz_ticketz_info_my_tier), mInfo.getMultiplier());

        ((TextView) byId(view, R.id.skz_ticketz_info_my_tier_goal))
            .setText(String.format("%,d", currentTierValue(status)));

        byIdWithClick(view, R.id.skz_ticketz_info_close, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().onBackPressed();
            }
        });

        // Previous tier
        final ImageView prevTier = (ImageView) byId(view, R.id.skz_ticketz_info_prev_tier);
        final TextView prevTierGoal = (TextView) byId(view, R.id.skz_ticketz_info_prev_tier_goal);
        // The previous tier appears only above multiplier 1. The medal is drawn for multiplier
        // minus one, so 6 shows the 4x medal (for 5), while the goal text comes from tier index 3.
        if (mInfo.getMultiplier() > 1) {
            setTierLarge(prevTier, mInfo.getMultiplier() - 1);
            // A multiply color filter darkens the medal so it stands apart from the current one.
            prevTier.setColorFilter(0xE62C363B, PorterDuff.Mode.MULTIPLY);
            prevTierGoal.setText(String.format("%,d", previousTierValue(status)));
        } else {
            prevTier.setVisibility(View.GONE);
            prevTierGoal.setVisibility(View.GONE);
        }

        // Next tier
        final ImageView nextTier = (ImageView) byId(view, R.id.skz_ticketz_info_next_tier);
        final TextView nextTierGoal = (TextView) byId(view, R.id.skz_ticketz_info_next_tier_goal);
        // The next goal text comes from mInfo.getGoal(), not from the fetched tier status.
        if (mInfo.getNextMultiplier() > 0) {
            setTierLarge(nextTier, mInfo.getNextMultiplier());
            nextTier.setColorFilter(0xE62C363B, PorterDuff.Mode.MULTIPLY);
            nextTierGoal.setText(String.format("%,d", mInfo.getGoal()));
        } else {
            nextTier.setVisibility(View.GONE);
            nextTierGoal.setVisibility(View.GONE);
        }

        ((TextView) byId(view, R.id.skz_ticketz_info_my_ticketz))
            .setText(getString(R.string.skz_ticketz_my_bal_fmt, mInfo.getBalance()));

        final ImageView nextTierBig = (ImageView) byId(view,
            R.id.skz_ticketz_info_progress_next_tier);
        // The image is set even when the next multiplier is 0. The check below then hides it.
        nextTierBig.setImageResource(ViewUtils.getTierImage(mInfo.getNextMultiplier()));

        if (mInfo.getNextMultiplier() == 0) {
            nextTierBig.setVisibility(View.GONE);
            nextTierGoal.setVisibility(View.GONE);
        }

        // Float division keeps the fraction. For example, progress 150 with goal 400 gives 0.375 ×
        // 100 = 37.5, which the cast truncates to 37. With a goal of 0, the cast turns NaN into 0
        // and Infinity into Integer.MAX_VALUE, and ProgressBar clamps the value to its range.
        final int progress = (int) ((float) mInfo.getProgress() / mInfo.getGoal() * 100F);
        Timber.d("Ticketz Progress: %d / %d => %d / 100", mInfo.getProgress(), mInfo.getGoal(),
            progress);

        ((ProgressBar) byId(view, R.id.skz_ticketz_info_progressbar))
            .setProgress(progress);

        ((TextView) byId(view, R.id.skz_ticketz_info_multiplier))
            .setText(getString(R.string.skz_ticketz_status_fmt, mInfo.getMultiplier()));

        // Moves the current date to the last day of this month and keeps the time of day, so the
        // expiry always shows month end.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));

        // The date pattern comes from a string resource and is applied with the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(
            getString(R.string.skz_ticketz_exp_date_fmt));
        ((TextView) byId(view, R.id.skz_ticketz_info_expiration))
            .setText(getString(R.string.skz_ticketz_exp_fmt, formatter.format(today.getTime())));
    }

    /**
     * Does nothing when the manager is null or a fragment with this tag is already present, so
     * repeated calls do not stack copies. Adding the fragment to the back stack lets the close
     * button's onBackPressed pop it with the slide-out animation.
     */
    public static void show(final FragmentManager manager,
        final int containerId) {

        if (manager == null) {
            return;
        }

        if (manager.findFragmentByTag(TAG) != null) {
            return;
        }

        manager.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.none, R.anim.none,
            R.anim.slide_out_down).add(containerId,
                new TicketzInfoFragment(), TAG).addToBackStack((String) null)
            .commit();
    }

    @Override
    public void hideProgressModal() {
        // Uses the same getFragmentManager() as showProgressModal, so the modal it dismisses is
        // the one shown in onCreateView.
        ProgressModalDialog.dismiss(getFragmentManager());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The info is read once at creation. Later changes to the stored user show only after the
        // fragment is recreated.
        mInfo = LanravoUserPreferences.instance(getActivity()).getUser().getTicketzInfo();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.skz_fragment_ticketz_info, container, false);

        showProgressModal();
        getTicketzTierStatus(view);

        return view;
    }

    @Override
    public void showProgressModal() {
        ProgressModalDialog.show(getFragmentManager());
    }

}
