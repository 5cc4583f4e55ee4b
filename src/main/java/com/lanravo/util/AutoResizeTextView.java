package com.lanravo.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanravo.widget.FontTextView;

/**
 * A FontTextView whose text shrinks until it fits the view's box (its width, its height and its
 * maximum number of lines), never below a minimum size. The size set in XML or through setTextSize
 * is the largest used, and every new text or size starts again from it.
 */
public class AutoResizeTextView extends FontTextView {

    /**
     * In scaled pixels, like TextView.setTextSize(float).
     */
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 12f;

    /**
     * Step by which the size shrinks while looking for one that fits, in pixels.
     */
    private static final float SHRINK_STEP_PX = 1f;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize = true;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize is in pixels, so the XML size becomes the upper bound in px.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    /**
     * @param minTextSize the smallest size the text may shrink to, in scaled pixels
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
        requestResize();
    }

    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize returns pixels whatever unit was passed, so mMaxTextSize is always in px.
        mMaxTextSize = getTextSize();
        requestResize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change of the box forces a new fit.
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The box is the text area inside the compound padding. The fit runs before
        // super.onLayout, so the layout uses the fitted size.
        if (changed || mNeedsResize) {
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void requestResize() {
        mNeedsResize = true;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the largest size, from the maximum down to the minimum, at which the text fits the given
     * box. Without a box or text yet, the size is left until the next layout.
     */
    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // mNeedsResize stays true here, so the next layout tries again.
        if (width <= 0 || height <= 0 || text == null || text.length() == 0 || mMaxTextSize <= 0) {
            return;
        }
        mNeedsResize = false;
        float size = mMaxTextSize;
        // Example with max 40.5 px and min 12 px: the loop tries 40.5, 39.5, and so on down to
        // 12.5, then 11.5. max() below brings that last step back to 12.
        while (size > mMinTextSize && !fits(text, size, width, height)) {
            size -= SHRINK_STEP_PX;
        }
        // Calls the super method so the fitted size does not overwrite mMaxTextSize and the next
        // fit starts from the full size again.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        // Measures with a copy, so the paint the view draws with keeps its size.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // A word wider than the box is broken over lines; it has to shrink too.
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getLineWidth(line) > width) {
                return false;
            }
        }
        return layout.getHeight() <= height;
    }
}
