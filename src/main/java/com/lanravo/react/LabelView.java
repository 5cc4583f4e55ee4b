/*
 * A React Native text view that shrinks its font until the text fits its measured box, and draws
 * optional shadow, stroke and gradient passes over the same text. Size setters record a maximum in
 * pixels, and adjustTextSize then binary-searches sizes between that maximum times mMinTextScale
 * and the maximum itself. The search uses a SizeTester that lays the text out on a separate
 * measuring paint, and the result is cached per text hash. onLayout rebuilds the shadow and stroke
 * paints from the current paint when bounds change or a setter flagged them, and onDraw swaps each
 * paint into getPaint() for its pass and then restores the original.
 */
package com.lanravo.react;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.facebook.react.views.text.ReactTextView;
import com.lanravo.util.FontManager;
import com.lanravo.util.GradientTextPaint;

public class LabelView extends ReactTextView {

    /**
     * Sentinel stored in mMaxLines meaning no line limit, which makes fits skip its line-count
     * check.
     */
    private static final int NO_LINE_LIMIT = -1;
    /**
     * Snapshot of the view's paint taken at the start of onDraw, so the paint can be put back
     * after the extra passes overwrite it.
     */
    private final TextPaint restorePaint = new TextPaint();
    private Paint mStrokeTextPaint = new TextPaint();
    private TextPaint mPaint;
    /**
     * Upper bound for fitting, in pixels; the search starts at (int) (mMaxTextSize *
     * mMinTextScale), for example 40 * 0.4 gives 16.
     */
    private float mMaxTextSize;
    private float mStrokeWidth;
    private int mStrokeColor;
    private boolean mIsDrawing;
    private ColorStateList restoreColors;
    private int restoreColor;
    private boolean mInitiallized;
    /**
     * Raised by the stroke and gradient setters so that the next onLayout rebuilds the paints even
     * when the bounds have not changed.
     */
    private boolean mPaintIsInvalid;
    private FontManager mFontManager;
    private GradientTextPaint mGradientPaint;
    /**
     * First metric-affecting span of the spannable text, applied to mPaint before a search so that
     * measuring uses the same metrics as drawing.
     */
    private MetricAffectingSpan mMetricAffectingSpan;
    private SpannableStringBuilder mSpannableStringBuilder;
    // shadow related attrs
    private boolean mHasShadow;
    private Paint mShadowPaint;

    // attrs for auto resize
    private boolean mAdjustFontSizeToFit = true;
    private int mMaxLines;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private float mMinTextSize = 0;
    private float mMinTextScale = 0.4f;
    private boolean mEnableSizeCache = true;
    private RectF mTextRect = new RectF();
    private RectF mAvailableSpaceRect;
    /**
     * Maps the text's hashCode to its fitted size; SparseIntArray.get returns 0 for an absent key,
     * so 0 is read as a miss.
     */
    private SparseIntArray mTextCachedSizes;
    /**
     * Inner width of the view, set by adjustTextSize before each search and used as the
     * StaticLayout width in fits.
     */
    private int mWidthLimit;
    private final SizeTester mSizeTester = new SizeTester() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public int fits(final int suggestedSize, RectF availableSpace) {
            // Only the measuring copy mPaint is resized, so testing a size never changes what is
            // drawn; the method returns -1 when the text fits and 1 when it is too big.
            mPaint.setTextSize(suggestedSize);
            String text = getText().toString();
            final boolean singleLine = getMaxLines() == 1;
            // In single-line mode only the width is compared, so a text taller than the box still
            // counts as fitting.
            if (singleLine) {
                mTextRect.bottom = mPaint.getFontSpacing();
                mTextRect.right = mPaint.measureText(text) + mTextRect.left;
                if (mTextRect.width() <= availableSpace.width()) {
                    return -1;
                }
            } else {
                StaticLayout staticLayout = new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult,
                        mSpacingAdd, true);
                // Return early if we have more lines
                if (getMaxLines() != NO_LINE_LIMIT && staticLayout.getLineCount() > getMaxLines()) {
                    return 1;
                }
                mTextRect.bottom = staticLayout.getHeight();
                // The widest line becomes the rect's width, and contains then checks both width
                // and height against the space, measured from the origin.
                int textMaxWidth = -1;
                for (int i = 0; i < staticLayout.getLineCount(); i++) {
                    if (textMaxWidth < staticLayout.getLineWidth(i)) {
                        textMaxWidth = (int) staticLayout.getLineWidth(i);
                    }
                }
                mTextRect.right = textMaxWidth;
                mTextRect.offsetTo(0, 0);
                if (availableSpace.contains(mTextRect)) {
                    // May be too small, don't worry we will find the best match
                    return -1;
                }
            }
            // else, too big
            return 1;
        }
    };

    public LabelView(Context context) {
        super(context);
        initialize();
    }

    private void adjustTextSize(final String string) {
        // Does nothing until initialize has run, and nothing while fitting is off, which leaves
        // the size last set through super.setTextSize.
        if (!mInitiallized || !mAdjustFontSizeToFit) {
            return;
        }
        final int startSize = (int) (mMaxTextSize * mMinTextScale);
        // Measured sizes are zero before the first measure, which gives an empty space rect, and
        // the search then returns the maximum size.
        final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        mAvailableSpaceRect.right = mWidthLimit;
        mAvailableSpaceRect.bottom = heightLimit;
        // The size goes through super with pixel units, so that this class's own setTextSize
        // overrides do not reset mMaxTextSize and clear the cache.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, efficientTextSizeSearch(startSize, (int) mMaxTextSize, mSizeTester, mAvailableSpaceRect));
    }

    /**
     * Returns the largest size in [start, end] that fits, assuming a smaller size never fits
     * worse. With start 16, end 40 and sizes up to 25 fitting, the tried sizes are 28 (too big),
     * 22 (fits), 25 (fits), 27 (too big) and 26 (too big), and the method returns 25.
     */
    private static int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        // Keep the largest size when there is no space to measure or it already fits
        if (availableSpace.isEmpty() || sizeTester.fits(end, availableSpace) <= 0) {
            return end;
        }
        // Even the smallest size is too big
        if (sizeTester.fits(start, availableSpace) >= 0) {
            return start;
        }
        int lastBest = start;
        int lo = start + 1;
        int hi = end;
        int mid;
        while (lo < hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            if (sizeTester.fits(mid, availableSpace) <= 0) {
                lastBest = mid;
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lastBest;
    }

    private int efficientTextSizeSearch(final int start, final int end, final SizeTester sizeTester, final RectF availableSpace) {
        if (!mEnableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }
        // An empty space returns the maximum without caching it, so a later pass with measured
        // bounds still performs a real search.
        if (availableSpace.isEmpty()) {
            return end;
        }
        String text = getText().toString();
        // The cache is keyed by the text's hash, so a different text of the same length gets its own
        // result.
        final int key = text == null ? 0 : text.hashCode();
        int size = mTextCachedSizes.get(key);
        // A cached size of 0 is indistinguishable from a miss, so such a result would be searched
        // again each time.
        if (size != 0) {
            return size;
        }
        if (mMetricAffectingSpan != null) {
            mMetricAffectingSpan.updateMeasureState(mPaint);
        }
        size = binarySearch(start, end, sizeTester, availableSpace);
        // The result is stored before setSpannableTextSize, whose setText re-enters
        // adjustTextSize, so the re-entrant call with an unchanged text string finds it in the
        // cache instead of searching again.
        mTextCachedSizes.put(key, size);
        if (size != end) {
            setSpannableTextSize(size);
            shiftView(end, size);
        }
        return size;
    }

    private void initialize() {
        // Copy of the view's paint at construction, used only for measuring, so the search's size
        // changes never reach drawing.
        mPaint = new TextPaint(getPaint());
        mMaxTextSize = getTextSize();
        mAvailableSpaceRect = new RectF();
        mTextCachedSizes = new SparseIntArray();
        if (mMaxLines == 0) {
            // no value was assigned during construction
            mMaxLines = NO_LINE_LIMIT;
        }
        mInitiallized = true;
    }

    private void reAdjust() {
        adjustTextSize(getText().toString());
    }

    private void restoreTextColor() {
        if (restoreColors != null) {
            this.setTextColor(restoreColors);
        } else {
            this.setTextColor(restoreColor > 0 ? restoreColor : mStrokeColor);
        }
    }

    /**
     * Sets the text size of the underlying SpannableStringBuilder.
     *
     * The text is only reset when the size actually changes, since setText triggers a layout.
     */
    private void setSpannableTextSize(final int size) {
        if (mSpannableStringBuilder != null) {
            // Only the first AbsoluteSizeSpan is checked and replaced; a spannable with no such
            // span is left untouched.
            AbsoluteSizeSpan[] absoluteSizeSpan = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(), AbsoluteSizeSpan.class);
            if (absoluteSizeSpan.length > 0) {
                // only update the spannable if the new size doesnt match the old size
                if (absoluteSizeSpan[0].getSize() != size) {
                    mSpannableStringBuilder.removeSpan(absoluteSizeSpan[0]);
                    final AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size, false);
                    // The new span covers the whole text and is inclusive at both ends, so text
                    // inserted at either edge takes the same size.
                    mSpannableStringBuilder.setSpan(sizeSpan, 0, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    setText(mSpannableStringBuilder, TextView.BufferType.SPANNABLE);
                }
            }
        }
    }

    /**
     * Checks differences between 2 sizes and moves the vertical position of the view accordingly
     */
    private void shiftView(final int oldSize, final int newSize) {
        if (oldSize == newSize) {
            return;
        }
        final String text = this.getText().toString();
        Rect previousBounds = new Rect();
        Rect currentBounds = new Rect();
        mPaint.setTextSize(oldSize);
        mPaint.getTextBounds(text, 0, text.length(), previousBounds);
        mPaint.setTextSize(newSize);
        mPaint.getTextBounds(text, 0, text.length(), currentBounds);
        // Moves the view by the change in the top of the glyph bounds; for example, a top of -30
        // at the old size and -18 at the new size gives 12, which shifts the view down by 12
        // pixels.
        final int diff = currentBounds.top - previousBounds.top;
        this.offsetTopAndBottom(diff);
    }

    @Override
    public int getMaxLines() {
        // Returns this class's copy so that fits can see NO_LINE_LIMIT and the value set by
        // setLines.
        return mMaxLines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mIsDrawing = true;
        // Colours are saved together with the paint, because each pass below replaces getPaint()'s
        // state wholesale.
        restoreColors = getTextColors();
        restoreColor = this.getCurrentTextColor();
        restorePaint.set(getPaint());
        // Shadow
        if (mHasShadow) {
            getPaint().set(mShadowPaint);
            super.onDraw(canvas);
        }
        // Main Text
        super.onDraw(canvas);
        // Stroke
        if (mStrokeWidth > 0f) {
            getPaint().set(mStrokeTextPaint);
            super.onDraw(canvas);
        }
        // Gradient
        if (mGradientPaint != null) {
            getPaint().set(mGradientPaint);
            super.onDraw(canvas);
        }
        // Restore
        getPaint().set(restorePaint);
        mIsDrawing = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mPaintIsInvalid) {
            // Config Shadow
            if (mHasShadow) {
                // Shadow and stroke paints copy the current paint, so they share its typeface and
                // size; these copies are rebuilt only on a layout change or after a setter flags
                // them.
                mShadowPaint.set(getPaint());
                mShadowPaint.setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), getShadowColor());
            }
            // Config stroke
            if (mStrokeWidth > 0f) {
                mStrokeTextPaint.set(getPaint());
                mStrokeTextPaint.setStyle(Paint.Style.STROKE);
                mStrokeTextPaint.setColor(mStrokeColor);
                mStrokeTextPaint.setStrokeWidth(mStrokeWidth);
            }
            mPaintIsInvalid = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The cache is cleared before refitting, since its entries were found against the old
        // dimensions.
        mTextCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
            if (h != 0 && mGradientPaint != null) {
                mGradientPaint.set(getPaint());
                // Gradient values are derived from the height, for example a height of 50 gives 30
                // and 10.
                mGradientPaint.setup((float) h * 0.6f, (float) h * 0.2f);
            }
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        reAdjust();
    }

    public void setAdjustsFontSizeToFit(boolean bool) {
        mAdjustFontSizeToFit = bool;
        reAdjust();
    }

    public void setGradient(int colorsResId, float angle) {
        int[] array = null;
        // A resource id of 0 or below yields no colour array, which clears the gradient.
        if (colorsResId > 0) {
            final TypedArray colorsArray = this.getContext().getResources().obtainTypedArray(colorsResId);
            array = new int[colorsArray.length()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = colorsArray.getColor(i, 0);
            }
            colorsArray.recycle();
        }
        if (array != null) {
            mGradientPaint = new GradientTextPaint(array, angle);
            // With a height of 0 the view is not yet laid out, so the setup happens later in
            // onSizeChanged.
            if (getHeight() != 0) {
                mGradientPaint.set(getPaint());
                mGradientPaint.setup((float) getHeight() * 0.6f, (float) getHeight() * 0.2f);
            }
            mPaintIsInvalid = true;
        } else {
            mGradientPaint = null;
        }
    }

    public void setGradientColors(int[] colors) {
        // Colours passed directly always use angle 0.
        mGradientPaint = new GradientTextPaint(colors, 0f);
        if (getHeight() != 0) {
            mGradientPaint.set(getPaint());
            mGradientPaint.setup((float) getHeight() * 0.6f, (float) getHeight() * 0.2f);
        }
        mPaintIsInvalid = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Recorded so that the StaticLayout in fits measures with the same spacing that is drawn.
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // Mirrored into mMaxLines because getMaxLines is overridden to read that field.
        mMaxLines = lines;
        reAdjust();
    }

    /**
     * @param maxlines Max line
     */
    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        mMaxLines = maxlines;
        reAdjust();
    }

    public void setMinTextScale(float scale) {
        mMinTextScale = scale;
        reAdjust();
    }

    public void setMinTextSize(final float minTextSize) {
        mMinTextSize = minTextSize;
        reAdjust();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        mMaxLines = 1;
        reAdjust();
    }

    /**
     * @param singleLine single line
     */
    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        } else {
            mMaxLines = NO_LINE_LIMIT;
        }
        reAdjust();
    }

    public void setSpannableStringBuilder(final SpannableStringBuilder spannableStringBuilder) {
        // save the spannablestringbuilder so the text size can be adjusted
        mSpannableStringBuilder = spannableStringBuilder;
        // remember the first metric affecting span so it can update the measuring paint
        MetricAffectingSpan[] metricAffectingSpans = mSpannableStringBuilder.getSpans(0, mSpannableStringBuilder.length(), MetricAffectingSpan.class);
        if (metricAffectingSpans.length > 0) {
            mMetricAffectingSpan = metricAffectingSpans[0];
        }
    }

    public void setStroke(int colorResId, float width) {
        // colorResId must name a colour resource; only the resolved colour is kept.
        mStrokeColor = this.getContext().getResources().getColor(colorResId);
        mStrokeWidth = width;
        // The paints are flagged for rebuild only when a stroke will actually be drawn.
        mPaintIsInvalid = mStrokeWidth > 0f;
    }

    public void setStrokeColor(int colorResId) {
        // Re-resolves the colour while keeping the current width.
        setStroke(colorResId, mStrokeWidth);
    }

    public void setStrokeColorToColor(int color) {
        mStrokeColor = color;
        mPaintIsInvalid = mStrokeWidth > 0f;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        mPaintIsInvalid = mStrokeWidth > 0f;
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        super.setText(text, type);
        adjustTextSize(text.toString());
    }

    /**
     * The size is in pixels, as LabelViewManager passes it. It is shown as is and is the upper bound
     * for fitting, and old cached results are dropped because they were found against the previous
     * bound.
     */
    @Override
    public void setTextSize(final float size) {
        // The size is shown immediately, unlike the unit variant, which skips super when fitting
        // is active.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        mMaxTextSize = size;
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    /**
     * Set the text size to the given unit and value. See TypedValue for the
     * possible dimension units.
     *
     * @param unit The desired dimension unit.
     * @param size The desired size in the given units.
     */
    @Override
    public void setTextSize(final int unit, final float size) {
        final Context context = super.getContext();
        final Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        // Records the maximum in pixels; when the view is initialised and fitting is on, the shown
        // text size is set by adjustTextSize.
        if (!mInitiallized || !mAdjustFontSizeToFit) {
            super.setTextSize(unit, size);
        }
        // The maximum is converted to pixels, for example 16 sp at a scaled density of 2 gives 32.
        mMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    private interface SizeTester {
        /**
         *
         * @param suggestedSize  Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return a negative value if the text fits, a positive value if it is too big
         */
        int fits(final int suggestedSize, final RectF availableSpace);
    }
}
