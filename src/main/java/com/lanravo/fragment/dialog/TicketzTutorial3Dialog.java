/*
 * Shows the last tutorial step, which points at the header's next-tier view. It follows the same
 * lifecycle as the other steps: mRootView is inflated in onCreateView, the layout runnable is
 * posted in onActivityCreated and removed in onPause. The runnable masks the header, trimmed by
 * 3dp at the bottom, and centres an arrow under the next-tier view. It then bounces the arrow
 * vertically without end. The only button marks the tutorial as seen and closes it. show() first
 * removes any existing copy.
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
import com.lanravo.widget.MaskingFrameLayout;

/**
 * Displays the third tutorial prompt for Ticketz tutorial to describe the 'next
 * tier' button.
 */
public class TicketzTutorial3Dialog extends MaskingOverlayDialog {
	private final static String TAG = TicketzTutorial3Dialog.class
			.getCanonicalName();
	private ViewGroup mRootView;
	private Runnable mTutorialRunner = new Runnable() {

		@Override
		public void run() {
			if (getActivity() != null) {
				int[] location = new int[2];
				mRootView.getLocationOnScreen(location);

				Rect cutoutRect = new Rect();
				View header = getActivity().findViewById(R.id.skz_ticketz_header);
				View nextTier = null;
				// The cutout is the header's visible rectangle, with 3dp taken off its bottom as
				// in step one.
				header.getGlobalVisibleRect(cutoutRect);
				cutoutRect.bottom = cutoutRect.bottom
						- (int) (3 * getResources().getDisplayMetrics().density);
				// The next-tier view is looked up within the header, not the whole activity.
				nextTier = header.findViewById(R.id.skz_ticketz_next_tier);

				int tutorialOverlayColor = getResources().getColor(
						R.color.skz_ticketz_tut_overlay);
				MaskingFrameLayout overlay = new MaskingFrameLayout(
						getActivity(), tutorialOverlayColor, cutoutRect);
				RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				overlay.setLayoutParams(overlayParams);
				mRootView.addView(overlay, 0);

				View arrow = byId(mRootView, R.id.skz_ticketz_tut3_arrow);
				Rect nextTierRect = null;
				int[] nextTierLoc = new int[2];
				// This rectangle is built from the view's screen position and size, not from
				// getGlobalVisibleRect.
				nextTier.getLocationOnScreen(nextTierLoc);
				nextTierRect = new Rect(nextTierLoc[0], nextTierLoc[1],
						nextTierLoc[0] + nextTier.getWidth(),
						nextTierLoc[1] + nextTier.getHeight());

				RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow
						.getLayoutParams();
				// Centres the arrow horizontally under the view. With left 400, view width 200 and
				// arrow width 60: 400 + (200 - 60) / 2 = 470.
				arrowParams.leftMargin = nextTierRect.left
						+ (nextTier.getWidth() - arrow.getWidth()) / 2;
				arrowParams.topMargin = nextTierRect.bottom;
				arrow.setLayoutParams(arrowParams);

				float originalYValue = getResources().getDimension(
						R.dimen.skz_ticketz_tut_arrow_bounce);
				// Moves the arrow up by the bounce distance, towards the view above it, and back.
				ObjectAnimator arrowAnimator = ObjectAnimator.ofFloat(arrow,
						"translationY", 0, -originalYValue);
				arrowAnimator.setInterpolator(new DecelerateInterpolator());
				arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
				arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
				arrowAnimator.setDuration(500);
				arrowAnimator.start();
			}
		}
	};

	/**
	 * Closes only a fragment under this TAG that is step three, even after state has been saved. A
	 * null manager is ignored.
	 */
	public static void dismiss(FragmentManager fragmentManager) {
		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentByTag(TAG);
			if (fragment instanceof TicketzTutorial3Dialog) {
				((TicketzTutorial3Dialog) fragment).dismissAllowingStateLoss();
			}
		}
	}

	public static void show(FragmentManager fragmentManager) {
		if (fragmentManager != null) {
			dismiss(fragmentManager);
			new TicketzTutorial3Dialog().show(fragmentManager, TAG);
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mRootView.post(mTutorialRunner);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().setDimAmount(0);
		}

		mRootView = (ViewGroup) inflater.inflate(
				R.layout.skz_dialog_tutorial_3, container, false);

		// The final button marks the tutorial as seen and just closes; no further step follows.
		byIdWithClick(mRootView, R.id.skz_ticketz_tut3_start_btn,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						LanravoUserPreferences.instance(getActivity()).setSeenTicketz(true);
						dismiss();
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
