/*
 * Draws the application icon stretched over the view's measured size and runs a looping animator
 * from 0 to 100 whose values are stored in progress, each one followed by a redraw. Attaching
 * registers a global layout listener, and each layout pass restarts the animator as a fresh
 * instance. Detaching stops the animator and removes the listener. The size follows the icon's
 * intrinsic size within the measure spec.
 */
package com.lanravo.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class ProgressBar extends FrameLayout {


    Drawable appIcon;
    private static final int MAX_PROGRESS = 100;
    private int progress;
    protected ValueAnimator mAnimator;
    Rect mRect;
    /**
     * Created once per attach and removed on detach, so layouts while detached do not restart the
     * animation.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private boolean mAnimationStarted;
    /**
     * Update callbacks are ignored once this is false.
     */
    private boolean isAttached;

    public ProgressBar(Context context) {
        super(context);
        loadDrawables();

    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables();
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawables();
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Stopping first discards the animator, so every global layout starts a new run
                // from 0.
                stopAnimation();
                startAnimation();

            }

        };
    }

    /**
     * Examples with a preferred size of 48: EXACTLY 200 gives 200, AT_MOST 100 gives 48, AT_MOST
     * 30 gives 30, UNSPECIFIED gives 48.
     */
    public static int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement;
        
        switch(MeasureSpec.getMode(measureSpec)) {
        case MeasureSpec.EXACTLY:
            // This means the width of this view has been given.
            measurement = specSize;
            break;
        case MeasureSpec.AT_MOST:
            // Take the minimum of the preferred size and what
            // we were told to be.
            measurement = Math.min(preferred, specSize);
            break;
        case MeasureSpec.UNSPECIFIED:
            measurement = preferred;
            break;
        default:
            measurement = 0;
            break;
        }
        
        return measurement;        
    }


    private Animator getProgressAnimation() {
        // Built lazily and reused until stopAnimation drops it: one linear sweep from 0 to 100
        // every 2 s, repeating forever.
        if (mAnimator != null) {
            return mAnimator;
        }
        mAnimator = ValueAnimator.ofInt(0, MAX_PROGRESS);
        mAnimator.setDuration(2000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (isAttached) {
                    setProgress((Integer) valueAnimator.getAnimatedValue());
                }
            }
        });

        return mAnimator;
    }

    private void setProgress(int progress) {
        // The modulo turns the final value 100 into 0, so progress stays between 0 and 99.
        this.progress = (progress % MAX_PROGRESS);
        invalidate();
    }

    public int getDesiredHeight() {
        return appIcon != null ? appIcon.getIntrinsicHeight() : 0;
    }

    public int getDesiredWidth() {
        return appIcon != null ? appIcon.getIntrinsicWidth() : 0;
    }

    public void loadDrawables() {

        Context c = getContext();
        // FrameLayout skips onDraw by default; without this the icon would not be drawn.
        setWillNotDraw(false);

        appIcon = c.getPackageManager().getApplicationIcon(c.getApplicationInfo());

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        if (mGlobalLayoutListener == null) {
            mGlobalLayoutListener = getLayoutListener();
        }
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        if (mGlobalLayoutListener != null) {
            getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
        isAttached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (appIcon != null) {
            appIcon.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getMeasurement(widthMeasureSpec, getDesiredWidth());
        int height = getMeasurement(heightMeasureSpec, getDesiredHeight());
        //set rects
        mRect = new Rect(0, 0, width, height);
        // Bounds are set here so the icon fills exactly the measured size on the next draw.
        appIcon.setBounds(mRect);

        setMeasuredDimension(width, height);
    }

    public void startAnimation() {
        // Guards against repeated layouts or calls starting a second run.
        if(!mAnimationStarted) {
            getProgressAnimation().start();
            mAnimationStarted = true;
        }
    }

    public void stopAnimation() {

        // Update listeners are removed before the animator is dropped; nulling it makes the next
        // start build a new one.
        if(mAnimator != null){
            mAnimator.end();
            mAnimator.removeAllUpdateListeners();
            mAnimator.cancel();

        }

        mAnimator = null;
        mAnimationStarted = false;
    }
}
