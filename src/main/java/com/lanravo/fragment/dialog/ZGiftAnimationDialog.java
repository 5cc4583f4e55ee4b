/*
 * Shows a full-screen, undimmed overlay in which 25 Z icons fly from just above a gift box view to
 * the footer Z balance text, while that text counts up by the gifted amount; it then notifies the
 * target fragment and dismisses itself. The static show() measures both views in window
 * coordinates and passes them through the arguments bundle, and onActivityCreated reads them back.
 * onCreateView supplies an empty FrameLayout, and onResume posts a runnable that shifts the
 * positions into frame coordinates before animate() builds and starts a single AnimatorSet. The
 * mAnimations field doubles as the running flag that animate() and cancelAnimations() check.
 */
package com.lanravo.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment to display an animation to the player after receiving free Z. The animation displays icons
 * representing free Z flying from the provided view to the Z balance in the "footer" region of the app, while the
 * balance counts up. When the animation is complete, the {@link ZGiftAnimationListener#onZGiftAnimationComplete()}
 * callback is called, if defined, and the dialog is dismissed.
 */
public class ZGiftAnimationDialog extends OverlayDialogFragment {

    private static final String TAG = ZGiftAnimationDialog.class.getCanonicalName();

    /**
     * Argument keys: the gift box is stored as {x, y, width, height}, and start and stop as {x,
     * y}, all in window coordinates.
     */
    private static final String ARG_AMOUNT_Z = ".freeAmountZ";
    private static final String ARG_GIFT_BOX = ".posGiftBox";
    private static final String ARG_ANIM_START = ".animStart";
    private static final String ARG_ANIM_STOP = ".animStop";

    /**
     * Non-null only while the animation set exists; animate() builds nothing while it is set, and
     * the set's end listener resets it to null.
     */
    private AnimatorSet mAnimations;
    private ZGiftAnimationListener mListener;

    private int mAmountFreeZ;
    private Rect mGiftBox;

    /**
     * Window coordinates until the mAnimate runnable subtracts the frame's window offset; after
     * that they are frame-local.
     */
    private Point mStartPos;
    private Point mStopPos;

    private FrameLayout mFrame;
    private TextView mFooterZ;

    /**
     * Initializes the animation fragment and displays it to the user
     *
     * @param parent      The calling fragment
     * @param giftBoxView The view representing the gift and where the animation starts from
     * @param freeAmountZ The amount of free Z to add to the displayed balance
     * @return The animation dialog
     */
    public static ZGiftAnimationDialog show(Fragment parent, ImageView giftBoxView, int freeAmountZ) {
        ZGiftAnimationDialog dialog = new ZGiftAnimationDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);

        args.putInt(ARG_AMOUNT_Z, freeAmountZ);

        // Slots 0 and 1 receive the window position and slots 2 and 3 are then filled with the
        // size, so onActivityCreated can rebuild a Rect.
        int[] pos = new int[4];
        giftBoxView.getLocationInWindow(pos);
        pos[2] = giftBoxView.getWidth();
        pos[3] = giftBoxView.getHeight();
        args.putIntArray(ARG_GIFT_BOX, pos);
        // Icons start a third of the box's width right of its left edge and a third of its height
        // above its top, e.g. a 90x90 box at (300, 600) gives (330, 570).
        args.putIntArray(ARG_ANIM_START, new int[]{pos[0] + (int) (giftBoxView.getWidth() / 3f),
                pos[1] - (int) (giftBoxView.getHeight() / 3f)});

        int[] posFooter = new int[2];
        // The stop point is the footer Z text's window position moved inward by the footer padding
        // on both axes; animate() counts up the text of this same view.
        parent.getActivity().findViewById(R.id.skz_home_footer_z).getLocationInWindow(posFooter);
        int pad = parent.getResources().getDimensionPixelSize(R.dimen.skz_home_footer_text_padding);
        posFooter[0] += pad;
        posFooter[1] += pad;
        args.putIntArray(ARG_ANIM_STOP, posFooter);

        dialog.setTargetFragment(parent, 0);
        dialog.show(parent.getFragmentManager(), TAG);

        return dialog;
    }

    /**
     * Dismisses any displayed Z gift animations
     *
     * @param host The host activity that contains the fragment manager associated with the animation dialog
     */
    public static void dismiss(FragmentActivity host) {
        // Finds a dialog shown under the same TAG that show() uses; nothing happens when none is
        // attached.
        Fragment fragment = host.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment != null && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAmountFreeZ = getArguments().getInt(ARG_AMOUNT_Z);

        int[] pos = getArguments().getIntArray(ARG_GIFT_BOX);
        // Converts {x, y, width, height} to left, top, right, bottom, e.g. (300, 600, 90, 90)
        // becomes Rect(300, 600, 390, 690).
        mGiftBox = new Rect(pos[0], pos[1], pos[0] + pos[2], pos[1] + pos[3]);

        pos = getArguments().getIntArray(ARG_ANIM_START);
        mStartPos = new Point(pos[0], pos[1]);

        pos = getArguments().getIntArray(ARG_ANIM_STOP);
        mStopPos = new Point(pos[0], pos[1]);

        // The listener stays null unless the target fragment implements the interface, and both
        // places that fire the callback check for null.
        if (getTargetFragment() instanceof ZGiftAnimationListener) {
            mListener = (ZGiftAnimationListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Full screen with zero dim and no window animation, so only the flying icons show over
        // the unchanged screen below.
        setFullscreen(true);
        if (getDialog() != null) {
            getDialog().getWindow().setDimAmount(0);
            getDialog().getWindow().getAttributes().windowAnimations = R.anim.none;
        }
        // This footer text view belongs to the activity, not to this dialog; animate() writes the
        // counting balance into it.
        mFooterZ = (TextView) getActivity().findViewById(R.id.skz_home_footer_z);
        return (mFrame = new FrameLayout(getActivity()));
    }

    @Override
    public void onDestroy() {
        cancelAnimations();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Animate shortly after creation
        mFrame.post(mAnimate);
    }

    /**
     * Callbacks to indicate the Z code animation has completed.
     */
    public interface ZGiftAnimationListener {
        /**
         * Called when the Z gift animation has completed.
         */
        public void onZGiftAnimationComplete();
    }

    private synchronized void animate() {
        // Guard so that a second run, for example from another resume, does not add another set of
        // icons while one set exists.
        if (mAnimations == null) {
            AccelerateInterpolator linear = new AccelerateInterpolator();
            AnticipateInterpolator accel = new AnticipateInterpolator(3f);

            List<Animator> animate = new ArrayList<Animator>();
            for (int z = 0; z < 25; z++) {
                final ImageView image = new ImageView(getActivity());
                image.setImageResource(R.drawable.ic_z_footer);

                // Random starting scale from 0.5 up to but not including 1.5; each icon shrinks or
                // grows to 1 over 800 ms.
                float startScale = (float) (Math.random() + 0.5);
                image.setScaleX(startScale);
                image.setScaleY(startScale);
                // Hidden until its own translationY animator starts, so icons still waiting out
                // their delay are not drawn at the start point.
                image.setVisibility(View.INVISIBLE);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(mStartPos.x, mStartPos.y, 0, 0);
                mFrame.addView(image, params);

                // The stagger grows with the index: icon 0 waits 15 ms, while icon 24 waits
                // between 15 and 1095 ms.
                int delay = (int) (z * Math.random() * 45 + 15);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, "scaleX", startScale, 1f);
                scaleX.setInterpolator(linear);
                scaleX.setDuration(800);
                scaleX.setStartDelay(delay);
                animate.add(scaleX);

                ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, "scaleY", startScale, 1f);
                scaleY.setInterpolator(linear);
                scaleY.setDuration(800);
                scaleY.setStartDelay(delay);
                animate.add(scaleY);

                // x, y translation
                ObjectAnimator translateX = ObjectAnimator.ofFloat(image, "translationX", 0f, mStopPos.x - mStartPos.x);
                translateX.setDuration(1000);
                translateX.setStartDelay(delay);
                animate.add(translateX);

                // X moves with the default interpolator, while Y uses the anticipate interpolator,
                // which first swings back past the start before heading to the footer, so each
                // icon follows a curved path.
                ObjectAnimator translateY = ObjectAnimator.ofFloat(image, "translationY", 0f, mStopPos.y - mStartPos.y);
                translateY.setInterpolator(accel);
                translateY.setDuration(1000);
                translateY.setStartDelay(delay);
                animate.add(translateY);

                translateY.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The pivot is set here, once the image has been laid out and has a size,
                        // to its bottom-right corner.
                        image.setPivotY(image.getHeight());
                        image.setPivotX(image.getWidth());
                        image.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        image.setVisibility(View.GONE);
                    }
                });
            }

            // Counts the footer from the stored balance up to balance plus gift, starting at 1000
            // ms and lasting 1000 ms; e.g. a balance of 250 with a gift of 50 shows 250 through
            // 300.
            int current = LanravoUserPreferences.instance(getActivity()).getUser().getZBalance();
            ValueAnimator animZ = ValueAnimator.ofInt(current, current + mAmountFreeZ);
            animZ.setDuration(1000);
            animZ.setStartDelay(1000);
            animZ.setInterpolator(new DecelerateInterpolator());
            animZ.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFooterZ.setText("" + animation.getAnimatedValue());
                }
            });
            animate.add(animZ);

            mAnimations = new AnimatorSet();
            // Each child keeps its own start delay, so the set ends only when the last icon or the
            // counter finishes.
            mAnimations.playTogether(animate);
            mAnimations.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimations = null;
                    if (mListener != null) {
                        mListener.onZGiftAnimationComplete();
                    }
                    // State loss is allowed because this end callback can fire after the host has
                    // saved its state.
                    dismissAllowingStateLoss();
                }
            });
            mAnimations.start();

            Timber.d("Animating: (%d, %d) -> (%d, %d)", mStartPos.x, mStartPos.y, mStopPos.x, mStopPos.y);
            final ImageView giftBoxFront = new ImageView(getActivity());
            giftBoxFront.setImageResource(R.drawable.img_gift_open_front_zdialog_store);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mGiftBox.width(), mGiftBox.height());
            params.setMargins(mGiftBox.left, mGiftBox.top, 0, 0);

        }
    }

    private void cancelAnimations() {
        // Removing the posted runnable keeps animate() from running after teardown when the dialog
        // closes before the runnable executes.
        mFrame.removeCallbacks(mAnimate);
        if (mAnimations != null) {
            Timber.d("Cancelling Animations..");
            if (mListener != null) {
                mListener.onZGiftAnimationComplete();
            }
            dismissAllowingStateLoss();
            // The listener is cleared before cancel() because cancelling an AnimatorSet also fires
            // onAnimationEnd, which would otherwise notify the listener a second time.
            mListener = null;
            mAnimations.cancel();
        }
    }

    private Runnable mAnimate = new Runnable() {
        @Override
        public void run() {
            int[] frameOffset = new int[2];
            // Margins and translations are relative to the frame, which may not sit at the window
            // origin, so all three stored positions are shifted by its window offset; e.g. a frame
            // at (0, 75) turns start (330, 570) into (330, 495).
            mFrame.getLocationInWindow(frameOffset);
            mGiftBox.offset(-frameOffset[0], -frameOffset[1]);
            mStartPos.offset(-frameOffset[0], -frameOffset[1]);
            mStopPos.offset(-frameOffset[0], -frameOffset[1]);
            Timber.d("Gift Box: [%dx%d] (%d, %d)", mGiftBox.width(), mGiftBox.height(), mGiftBox.left, mGiftBox.top);
            animate();
        }
    };

}
