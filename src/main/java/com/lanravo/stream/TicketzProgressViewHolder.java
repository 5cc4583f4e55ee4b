/*
 * Shows the signed-in user's ticketz progress toward the next multiplier as a percentage bar
 * between the current and next multiplier medals. It reads them from preferences on each bind.
 */
package com.lanravo.stream;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

public class TicketzProgressViewHolder extends StreamAdapter.ViewHolder {

	private final ProgressBar mProgressBar;
	private final ImageView mMultiplierLeft;
	private final ImageView mMultiplierRight;
	private final LanravoUserPreferences mPrefs;

    public TicketzProgressViewHolder(View view) {
		super(view);
        mPrefs = LanravoUserPreferences.instance(view.getContext());

        mMultiplierLeft = ViewUtils.byId(view, R.id.skz_profile_ticketz_multiplier_left);
        mMultiplierRight = ViewUtils.byId(view, R.id.skz_profile_ticketz_multiplier_right);
        mProgressBar = ViewUtils.byId(view, R.id.skz_profile_ticketz_progressbar);
    }

    @Override
    public void bind(int position, AdapterItem item) {
        // Without a stored user, the bar and medals keep whatever they showed before.
        if (mPrefs.getUser() != null) {
			User.TicketzInfo ticketzInfo = mPrefs.getUser().getTicketzInfo();

			// The layout's own images stay when the tier image is the 1x medal on the left or the
			// 2x medal on the right.
			int leftResId = ViewUtils.getTierImage(ticketzInfo.getMultiplier());
            if (leftResId != R.drawable.ic_1x_tier_medal) {
				mMultiplierLeft.setImageResource(leftResId);
			}

			int nextResId = ViewUtils.getTierImage(ticketzInfo.getNextMultiplier());
            if (nextResId != R.drawable.ic_2x_tier_medal) {
				mMultiplierRight.setImageResource(nextResId);
			}

			// Float division avoids integer truncation: progress 3 of goal 4 gives 0.75, so 75;
			// progress 1 of goal 3 gives 33, because the cast drops the fraction.
			int percent = (int) ( ((float) ticketzInfo.getProgress() / (float) ticketzInfo.getGoal()) * 100 );

			Timber.d("Ticketz Progress: %d / %d => %d / 100", ticketzInfo.getProgress(), ticketzInfo.getGoal(), percent);
			mProgressBar.setProgress(percent);

			if (ticketzInfo.getNextMultiplier() == 0) {
				mMultiplierRight.setVisibility( View.GONE );
			}
        }
    }
}
