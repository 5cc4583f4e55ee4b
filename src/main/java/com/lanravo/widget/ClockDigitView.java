package com.lanravo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

/**
 * One split-flap digit: the top half flips down over 180 degrees from the start digit to the end
 * digit.
 */
public class ClockDigitView extends FrameLayout implements Comparable<ClockDigitView> {
    private float mAngle;
    private Digit mEndDigit;
    private int mShadowColor;
    private int mShadowValue;
    private Digit mStartDigit;
    private boolean mCurrentTop;
    private Drawable mCurrentFlap;
    private Resources mResources;

    private Rect mBounds = new Rect();
    private PointF mCenter = new PointF();

    private Camera mCamera = new Camera();
    private Matrix mMatrix = new Matrix();

    private Rect mBoundsUpper = new Rect();
    private Rect mBoundsLower = new Rect();

    public ClockDigitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockDigitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClockDigitView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        init();
    }

    private Drawable getLowerBack() {

        final Drawable lowerBack = mStartDigit.getDrawableLower(mResources);
        lowerBack.setBounds(mBoundsLower);

        return lowerBack;
    }

    private Drawable getLowerFlap() {
        final Drawable lowerFlap = mEndDigit.getDrawableLower(mResources);
        lowerFlap.setBounds(mBoundsLower);

        return lowerFlap;
    }

    private Drawable getUpperBack() {

        final Drawable upperBack = mEndDigit.getDrawableUpper(mResources);
        upperBack.setBounds(mBoundsUpper);

        return upperBack;
    }

    private Drawable getUpperFlap() {
        final Drawable upperFlap = mStartDigit.getDrawableUpper(mResources);
        upperFlap.setBounds(mBoundsUpper);

        return upperFlap;
    }

    private void init() {
        mResources = getResources();

        // Pulls the camera back so the rotated flap keeps a mild perspective instead of
        // stretching.
        mCamera.setLocation(0.0f, 0.0f, -7.0f);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int compareTo(ClockDigitView another) {
        // Orders digits left to right by on-screen position.
        return getLeft() - another.getLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Below 90 degrees the upper flap, showing the start digit, is still falling; past it the
        // lower flap, showing the end digit, is landing.
        mCurrentTop = mAngle < 90.0f;

        if (mAngle != 0.0f) {
            final Drawable upperBack = getUpperBack();
            if (mCurrentTop) {
                // Darkens the revealed upper half less as the flap falls: 0 degrees gives 128, 45
                // gives 191, near 90 gives 255.
                mShadowValue = (int) ((mAngle / 90.0f) * 127.0f) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                upperBack.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }

            upperBack.draw(canvas);
        }

        if (mAngle != 180.0f) {
            final Drawable lowerBack = getLowerBack();
            if (!mCurrentTop) {
                // Mirrors the upper shading: 90 degrees gives 255 and 180 gives 128, so the lower
                // start half darkens as the flap covers it.
                mShadowValue = (int) (((180.0f - mAngle) / 90.0f) * 127.0f) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                lowerBack.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }

            lowerBack.draw(canvas);
        }

        /*
        Flap
         */
        mCamera.save();
        // Past 90 degrees the flap is drawn as the lower half rotated back from 90 towards 0, so
        // it lands flat at 180.
        mCamera.rotateX(mCurrentTop ? -mAngle : (180.0f - mAngle));
        mCamera.getMatrix(mMatrix);
        // Rotates about the view's centre line rather than its top-left corner.
        mMatrix.preTranslate(-mCenter.x, -mCenter.y);
        mMatrix.postTranslate(mCenter.x, mCenter.y);
        canvas.concat(mMatrix);

        mCurrentFlap = mCurrentTop ? getUpperFlap() : getLowerFlap();
        mCurrentFlap.draw(canvas);

        // Restores the camera state only; the canvas keeps the concatenated matrix for the rest of
        // this draw.
        mCamera.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            final int width = right - left;
            final int height = bottom - top;

            mBounds.set(0, 0, width, height);
            mCenter.set((float) width / 2, (float) height / 2);

            // Splits the view at its vertical midpoint into the two flap halves.
            mBoundsUpper.set(0, 0, mBounds.width(), (int) mCenter.y);
            mBoundsLower.set(0, (int) mCenter.y, mBounds.width(), mBounds.height());
        }
    }

    public void setDigits(Digit startDigit, Digit endDigit) {
        // Ignores null digits and leaves the pair untouched when both already match.
        if (startDigit != null &&
                endDigit != null &&
                (!startDigit.equals(mStartDigit) ||
                        !endDigit.equals(mEndDigit))) {
            mStartDigit = startDigit;
            mEndDigit = endDigit;
        }
    }

    public boolean setNextDigit(Digit digit) {
        boolean changed = false;

        // Skips when the view already rests on this digit, either fully flipped to it or unflipped
        // showing it.
        if ((!digit.equals(mEndDigit) || mAngle != 180.0f) &&
                (!digit.equals(mStartDigit) || mAngle != 0.0f)) {
            // Starts the new flip from whichever digit is on screen now: the start digit before
            // halfway, the end digit after.
            setDigits(mAngle < 90.0f ? mStartDigit : mEndDigit, digit);

            setProgress(0.0f);
            // Reports a change only when the new flip actually moves between different digits.
            changed = !mEndDigit.equals(mStartDigit);
        }

        return changed;
    }

    public void setProgress(float progress) {
        // Maps progress 0..1 to 0..180 degrees; negative progress wraps, so -0.25 becomes 135.
        mAngle = progress * 180.0f;
        mAngle = mAngle < 0.0f ? 180.0f + mAngle : mAngle;

        invalidate();
    }

    public static class Digit extends Pair<Integer, Integer> {
        private final Drawable[] mDrawables = new Drawable[2];

        public Digit(int upperResId, int lowerResId) {
            super(upperResId, lowerResId);
        }

        public Drawable getDrawableLower(Resources resources) {
            if (mDrawables[1] == null) {
                // Loaded once and reused; later calls clear the shading filter left by the
                // previous frame.
                mDrawables[1] = resources.getDrawable(second);
            } else {
                mDrawables[1].clearColorFilter();
            }

            return mDrawables[1];
        }

        public Drawable getDrawableUpper(Resources resources) {
            if (mDrawables[0] == null) {
                mDrawables[0] = resources.getDrawable(first);
            } else {
                mDrawables[0].clearColorFilter();
            }

            return mDrawables[0];
        }
    }
}
