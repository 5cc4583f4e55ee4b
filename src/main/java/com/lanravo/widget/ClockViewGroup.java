package com.lanravo.widget;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanravo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-digit flip clock counting down, starting from 30.
 */
public class ClockViewGroup extends LinearLayout {
    private final RectF mBounds = new RectF();

    private int mCurrentValue = 30;
    private final PointF mCenter = new PointF();

    /**
     * Index 0 is the ones digit and index 1 the tens digit, matching the order values are split
     * in.
     */
    ClockDigitView[] mDigitViews = new ClockDigitView[2];
    ClockDigitView.Digit[] mDigits = new ClockDigitView.Digit[10];
    private ObjectAnimator mAnim;

    private float mProgress;
    final List<ClockDigitView> mChangingDigits = new ArrayList<>();

    public ClockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClockViewGroup(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        init();
    }

    private int calculateNextValue() {
        // Never goes below zero.
        return Math.max(0, mCurrentValue - 1);
    }

    private float getNormalizedProgress() {
        float progress = mProgress % 1.0f;
        // Keeps a whole non-zero progress such as 1.0 at 1.0 instead of letting the modulo turn it
        // to 0, so a finished flip stays finished.
        progress = progress == 0.0f && mProgress != 0.0f ? mProgress > 0.0f ? 1.0f : 0.0f : progress;
        return progress;
    }

    private void init() {
        setClipChildren(false);
        setClipToPadding(false);

        // Hardware layer keeps the frequent per-frame flap redraws cheap.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mDigits[0] = new ClockDigitView.Digit(R.drawable.numbers_top_0, R.drawable.numbers_bottom_0);
        mDigits[1] = new ClockDigitView.Digit(R.drawable.numbers_top_1, R.drawable.numbers_bottom_1);
        mDigits[2] = new ClockDigitView.Digit(R.drawable.numbers_top_2, R.drawable.numbers_bottom_2);
        mDigits[3] = new ClockDigitView.Digit(R.drawable.numbers_top_3, R.drawable.numbers_bottom_3);
        mDigits[4] = new ClockDigitView.Digit(R.drawable.numbers_top_4, R.drawable.numbers_bottom_4);
        mDigits[5] = new ClockDigitView.Digit(R.drawable.numbers_top_5, R.drawable.numbers_bottom_5);
        mDigits[6] = new ClockDigitView.Digit(R.drawable.numbers_top_6, R.drawable.numbers_bottom_6);
        mDigits[7] = new ClockDigitView.Digit(R.drawable.numbers_top_7, R.drawable.numbers_bottom_7);
        mDigits[8] = new ClockDigitView.Digit(R.drawable.numbers_top_8, R.drawable.numbers_bottom_8);
        mDigits[9] = new ClockDigitView.Digit(R.drawable.numbers_top_9, R.drawable.numbers_bottom_9);

        final Resources resources = getResources();
        // Loads every digit drawable up front so the first flip does not load resources
        // mid-animation.
        for(int i = 0; i < 10; i++) {
            mDigits[i].getDrawableUpper(resources);
            mDigits[i].getDrawableLower(resources);
        }
    }

    private void prepareFlipFlaps(int nextValue) {
        mChangingDigits.clear();

        int i = 0;
        int remainder = nextValue;
        // Splits the value into decimal digits from the ones place up, e.g. 27 gives 7 then 2;
        // digits beyond two are dropped.
        while (remainder > 0 && i < mDigitViews.length) {
            final int value = remainder % 10;
            remainder /= 10;

            if (mDigitViews[i].setNextDigit(mDigits[value])) {
                mChangingDigits.add(mDigitViews[i]);
            }

            i++;
        }

        if (i < mDigitViews.length) {
            // Pads the unused higher places with zero, e.g. 5 sets the tens digit to 0.
            for(; i < mDigitViews.length; i++) {
                if (mDigitViews[i].setNextDigit(mDigits[0])) {
                    mChangingDigits.add(mDigitViews[i]);
                }
            }
        }

        mCurrentValue = nextValue;
    }

    public void decrement() {
        prepareFlipFlaps(calculateNextValue());

        // Animates the "progress" property, which ObjectAnimator drives through setProgress by
        // name.
        mAnim = ObjectAnimator.ofFloat(this, "progress", 0.0f, 1.0f);
        mAnim.start();
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Children are laid out tens first, so the second child is the ones digit.
        mDigitViews[0] = (ClockDigitView) getChildAt(1);
        mDigitViews[1] = (ClockDigitView) getChildAt(0);

        // Shows 30 on screen while the ones digit is primed to flip to 9 and the tens to 2.
        mDigitViews[0].setDigits(mDigits[0], mDigits[9]);
        mDigitViews[1].setDigits(mDigits[3], mDigits[2]);

        mChangingDigits.add(mDigitViews[0]);
        mChangingDigits.add(mDigitViews[1]);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAnim != null) {
            mAnim.cancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            mBounds.set(0.0f, 0.0f, r - l, b - t);
            mCenter.set(mBounds.centerX(), mBounds.centerY());

        }
    }

    public void setNumber(int num) {
        prepareFlipFlaps(num);
        // Jumps straight to the end of the flip without animating.
        setProgress(1.0f);
    }

    public void setProgress(float progress) {
        mProgress = progress;

        float normalizedProgress = getNormalizedProgress();

        for(ClockDigitView changingFlipper : mChangingDigits) {
            changingFlipper.setProgress(normalizedProgress);
        }

        for(ClockDigitView flipFlap : mDigitViews) {
            // Digits that are not flipping still repaint so they stay in step with the group.
            if (!mChangingDigits.contains(flipFlap)) {
                flipFlap.invalidate();
            }
        }
    }
}
