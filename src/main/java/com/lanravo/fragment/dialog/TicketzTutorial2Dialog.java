/*
 * Shows the second tutorial step, which points at a redeem button. It uses the same
 * posted-runnable flow as the first step: mRootView is inflated in onCreateView, the runnable is
 * posted in onActivityCreated and removed in onPause. The cutout depends on orientation. In
 * portrait it spans from just above the header's bottom to the bottom of the root. In landscape it
 * is the right half of the recycler view. The redeem button is looked up in the activity in
 * portrait, or inside the right prize view in landscape. The arrow is placed only if that button
 * is found, but it always bounces horizontally. Next hands off to step three, and skip records the
 * tutorial as seen.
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
 * Displays the second tutorial prompt for Ticketz tutorial to describe the
 * 'Redeem' button.
 */
public class TicketzTutorial2Dialog extends MaskingOverlayDialog {
	private static final String TAG = TicketzTutorial2Dialog.class
			.getCanonicalName();
	private ViewGroup mRootView;
	private Runnable mTutorialRunner = new Runnable() {

		@Override
		public void run() {
			if (getActivity() != null) {
				int[] location = new int[2];
				mRootView.getLocationOnScreen(location);

				// The same orientation flag chooses both the cutout region and where the redeem
				// button is looked up.
				boolean isPortrait = ViewUtils.isPortrait(mRootView);
				Rect cutoutRect = new Rect();
				if (isPortrait) {
					View prizes = getActivity().findViewById(
							R.id.skz_ticketz_header);
					prizes.getGlobalVisibleRect(cutoutRect);
					// The portrait cutout starts 3dp above the header's bottom and ends at the
					// root's bottom. With a header bottom of 300 at density 3, the top is 300 - 9
					// = 291.
					cutoutRect.top = cutoutRect.bottom
							- (int) (3 * getResources().getDisplayMetrics().density);
					cutoutRect.bottom = location[1] + mRootView.getHeight();
				} else {
					View prizes = getActivity().findViewById(
							R.id.skz_ticketz_recyclerview);
					prizes.getGlobalVisibleRect(cutoutRect);
					// Keeps only the right half of the list. A visible rect from 0 to 1000 becomes
					// 500 to 1000.
					cutoutRect.left = cutoutRect.centerX();
				}

				int tutorialOverlayColor = getResources().getColor(
						R.color.skz_ticketz_tut_overlay);
				MaskingFrameLayout overlay = new MaskingFrameLayout(
						getActivity(), tutorialOverlayColor, cutoutRect);
				RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				overlay.setLayoutParams(overlayParams);
				mRootView.addView(overlay, 0);

				View arrow = byId(mRootView, R.id.skz_ticketz_tut2_arrow);
				View redeemButton = null;
				if (isPortrait) {
					redeemButton = getActivity().findViewById(
							R.id.skz_ticketz_redeem_btn);
				} else {
					// In landscape the button is searched for only inside this prize view, not the
					// whole activity.
					View prizeRoot = getActivity().findViewById(
							R.id.skz_ticketz_prize_right);
					redeemButton = prizeRoot
							.findViewById(R.id.skz_ticketz_redeem_btn);
				}
				// With no button found, the arrow keeps its margins from the layout but is still
				// animated below.
				if (redeemButton != null) {
					Rect buttonRect = new Rect();
					redeemButton.getGlobalVisibleRect(buttonRect);
					buttonRect.offset(-location[0], -location[1]);

					RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrow
							.getLayoutParams();
					// Puts the arrow left of the button, the same way step one places its arrow.
					// For example, 1080 - 700 = 380.
					arrowParams.rightMargin = mRootView.getWidth()
							- buttonRect.left;
					arrowParams.topMargin = buttonRect.top
							+ (redeemButton.getHeight() - arrow.getHeight()) / 2;
					arrow.setLayoutParams(arrowParams);
				}
				float originalXValue = getResources().getDimension(
						R.dimen.skz_ticketz_tut_arrow_bounce);
				// Slides the arrow left by the bounce distance and back.
				ObjectAnimator arrowAnimator = ObjectAnimator.ofFloat(arrow,
						"translationX", 0, -originalXValue);
				arrowAnimator.setInterpolator(new DecelerateInterpolator());
				arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);
				arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
				arrowAnimator.setDuration(500);
				arrowAnimator.start();
			}
		}
	};

	/**
	 * Closes only a fragment under this TAG that really is step two. dismissAllowingStateLoss
	 * still dismisses after the activity has saved its state. A null manager is ignored.
	 */
	public static void dismiss(FragmentManager fragmentManager) {
		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentByTag(TAG);
			if (fragment instanceof TicketzTutorial2Dialog) {
				((TicketzTutorial2Dialog) fragment).dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Closes step three and any existing step two, then adds a fresh step two. Step one is not
	 * closed here; its next button dismisses it itself.
	 */
	public static void show(FragmentManager fragmentManager) {
		if (fragmentManager != null) {
			TicketzTutorial3Dialog.dismiss(fragmentManager);
			dismiss(fragmentManager);
			new TicketzTutorial2Dialog().show(fragmentManager, TAG);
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
				R.layout.skz_dialog_tutorial_2, container, false);

		byIdWithClick(mRootView, R.id.skz_ticketz_tut2_skip_btn,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						LanravoUserPreferences.instance(getActivity()).setSeenTicketz(true);
						dismiss();
					}
				});
		byIdWithClick(mRootView, R.id.skz_ticketz_tut2_next_btn,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						TicketzTutorial3Dialog.show(getFragmentManager());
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
