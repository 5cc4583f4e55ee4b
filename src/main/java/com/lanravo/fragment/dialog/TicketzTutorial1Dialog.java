/*
 * Shows the first step of a three-step tutorial in a dialog whose own window is transparent and
 * undimmed. Once the root view has been laid out, a posted runnable adds a MaskingFrameLayout in
 * the overlay colour, with the activity's header rectangle as its cutout. It then places an arrow
 * beside the balance view and bounces it without end. show() closes steps two and three and any
 * existing copy of this step before adding a new one under TAG. The next button hands off to step
 * two, and skip records the tutorial as seen.
 */
package com.lanravo.fragment.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.lanravo.R;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.MaskingFrameLayout;

/**
 * Displays the first tutorial prompt for Ticketz tutorial to describe the
 * ticketz balance.
 */
public class TicketzTutorial1Dialog extends MaskingOverlayDialog {
	/**
	 * Tag under which this step is added to and found in the FragmentManager, so show() can find
	 * an existing copy and replace it.
	 */
	private static final String TAG = TicketzTutorial1Dialog.class
			.getCanonicalName();
	private ViewGroup mRootView;
	/**
	 * Measures views that belong to the activity, not to this dialog, so it must run after layout.
	 * It does nothing if the fragment is no longer attached to an activity.
	 */
	private Runnable mTutorialRunner = new Runnable() {

		@Override
		public void run() {
			if (getActivity() != null) {
				View header = getActivity().findViewById(R.id.skz_ticketz_header);
				Rect cutoutRect = new Rect();
				header.getGlobalVisibleRect(cutoutRect);
				// Pulls the cutout's bottom edge up by 3dp. On a density 2.0 screen that is
				// (int)(3 * 2.0) = 6 px.
				cutoutRect.bottom = cutoutRect.bottom
						- (int) (3 * getResources().getDisplayMetrics().density);

				int tutorialOverlayColor = getResources().getColor(
						R.color.skz_ticketz_tut_overlay);
				MaskingFrameLayout overlay = new MaskingFrameLayout(
						getActivity(), tutorialOverlayColor, cutoutRect);
				RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				overlay.setLayoutParams(overlayParams);
				// Index 0 makes the overlay the first child drawn, so the inflated arrow and
				// buttons draw on top of it and get touches before it.
				mRootView.addView(overlay, 0);

				View arrow = byId(mRootView, R.id.skz_ticketz_tut1_arrow);
				View buyinButton = header.findViewById(R.id.skz_ticketz_balance);
				int[] location = new int[2];
				mRootView.getLocationOnScreen(location);

				Rect buyinRect = new Rect();
				buyinButton.getGlobalVisibleRect(buyinRect);
				// Subtracts mRootView's on-screen position so the rectangle can be used for
				// margins inside mRootView.
				buyinRect.offset(-location[0], -location[1]);

				float bounceOffset = getResources().getDimension(
						R.dimen.skz_ticketz_tut_arrow_bounce);
				ObjectAnimator arrowAnimator = null;
				// Orientation decides which side of the balance view the arrow sits on and which
				// axis it bounces along.
				if (ViewUtils.isPortrait(buyinButton)) {
					// point the arrow to the left, sliding left/right
					RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow
							.getLayoutParams();
					// The margin is measured from the root's right side. With a width of 1080 and
					// buyinRect.left of 700 it is 380, which is the gap between the balance view's
					// left edge and the root's right edge.
					arrowParams.rightMargin = mRootView.getWidth()
							- buyinRect.left;
					// Centres the arrow vertically on the balance view. With top 200, view height
					// 80 and arrow height 40: 200 + (80 - 40) / 2 = 220.
					arrowParams.topMargin = buyinRect.top
							+ (buyinButton.getHeight() - arrow.getHeight()) / 2;
					arrow.setLayoutParams(arrowParams);

					arrowAnimator = ObjectAnimator.ofFloat(arrow,
							"translationX", new float[] { 0, -bounceOffset });
				} else {
					// point arrow up, sliding up/down
					RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow
							.getLayoutParams();
					arrowParams.rightMargin = mRootView.getWidth()
							- buyinRect.right;
					// In landscape the arrow sits directly below the balance view.
					arrowParams.topMargin = buyinRect.bottom;
					arrow.setLayoutParams(arrowParams);

					arrowAnimator = ObjectAnimator.ofFloat(arrow,
							"translationY", new float[] { 0, bounceOffset });
				}
				arrowAnimator.setInterpolator(new DecelerateInterpolator());
				// REVERSE with INFINITE makes each 500 ms leg run out to the bounce offset and
				// back. The animation never stops on its own.
				arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
				arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
				arrowAnimator.setDuration(500);
				arrowAnimator.start();
			}
		}
	};

	/**
	 * Does nothing for a null manager. It closes later steps and any current copy of this step
	 * before adding a fresh one, so only one tutorial step is shown at a time.
	 */
	public static void show(FragmentManager fragmentManager) {
		if (fragmentManager != null) {
			TicketzTutorial2Dialog.dismiss(fragmentManager);
			TicketzTutorial3Dialog.dismiss(fragmentManager);
			if (fragmentManager.findFragmentByTag(TAG) != null) {
				Fragment fragment = fragmentManager.findFragmentByTag(TAG);
				if (fragment instanceof TicketzTutorial1Dialog) {
					((TicketzTutorial1Dialog) fragment)
							.dismissAllowingStateLoss();
				}
			}
			new TicketzTutorial1Dialog().show(fragmentManager, TAG);
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Supplies no view from this hook. The layout is built in the onCreateView override below.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Posting defers the runnable until after the pending layout pass, when widths, heights
		// and screen positions are valid.
		mRootView.post(mTutorialRunner);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (getDialog() != null) {
			// A window feature has to be requested before content is added, so this comes before
			// the layout is returned.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().setDimAmount(0);
		}

		mRootView = (ViewGroup) inflater.inflate(
				R.layout.skz_dialog_tutorial_1, container, false);

		byIdWithClick(mRootView, R.id.skz_ticketz_tut1_skip_btn,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Skip marks the tutorial as seen and closes without showing step two.
						LanravoUserPreferences.instance(getActivity()).setSeenTicketz(true);
						dismiss();
					}
				});
		byIdWithClick(mRootView, R.id.skz_ticketz_tut1_next_btn,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Next closes this step first, then shows step two through the same
						// manager.
						dismiss();
						TicketzTutorial2Dialog.show(getFragmentManager());
					}
				});

		return mRootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// remove runnable in case dialog is dismissed before it is executed
		mRootView.removeCallbacks(mTutorialRunner);
	}
}
