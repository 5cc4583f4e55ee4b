/*
 * Draws TextView text up to four times per frame to add a drop shadow, a gradient fill and an
 * outline stroke. onLayout builds the shadow, gradient and stroke paints as copies of the view's
 * paint, and onDraw swaps each copy into that paint for its pass. Setters only store values, mark
 * the paints stale and request a layout and redraw, so a change shows after the next onLayout.
 * Fonts are looked up by name through FontManager, from the font attribute or setFont.
 */
package com.lanravo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.FontManager;
import com.lanravo.util.GradientTextPaint;

/**
 * Draws its text in up to four passes that share one paint: shadow, plain, gradient, then stroke.
 * The plain pass uses the view's own paint; before each other pass the shared paint is overwritten.
 * The paint is put back after the shadow pass, and the paint and text colour after the last pass.
 * A setter that changes a derived paint asks for a layout, where that paint is rebuilt.
 */
public class FontTextView extends TextView {

    /**
     * Snapshot of the view's paint taken at the start of each onDraw; kept as a field so drawing
     * allocates no paint.
     */
    private final TextPaint restorePaint = new TextPaint();

    private int restoreColor;
    private ColorStateList restoreColors;

    //Shadow properties
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;
    /**
     * Rebuilt in onLayout as a copy of the view's paint plus a shadow layer; used only while
     * hasShadow is true, which needs shadowRadius above 0.
     */
    private TextPaint shadowPaint = new TextPaint();
    private boolean hasShadow;

    //Stroke
    private float strokeWidth;
    private int strokeColor;
    private final TextPaint strokeTextPaint = new TextPaint();

    //Gradient
    private GradientTextPaint gradientPaint;
    private float gradientAngle;
    private boolean mGradientSetup;


    private FontManager mFontManager;
    /**
     * True during onDraw, so invalidate() calls made by setTextColor there are dropped instead of
     * queuing another frame.
     */
    private boolean isDrawing;
    /**
     * Forces onLayout to rebuild the derived paints even when the bounds did not change; cleared
     * after the rebuild.
     */
    private boolean paintInvalid;

    public FontTextView(Context context) {
        super(context);

        // In the layout editor init is skipped, so XML font, gradient and stroke attributes are
        // not applied and mFontManager stays null.
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {

        mFontManager = FontManager.instance(context);
        mGradientSetup = false;

        if (attrs != null) {
            // If reading throws, the trace is printed and attributes after the failing one are not
            // read; the array is recycled in finally either way.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Lanravo_FontTextView);
            try {
                String fontStyle = typedArray.getString(R.styleable.Lanravo_FontTextView_font);
                setFont(fontStyle);
                gradientAngle = typedArray.getFloat(R.styleable.Lanravo_FontTextView_gradientAngle, 0.0f);
                int gradientRes = typedArray.getResourceId(R.styleable.Lanravo_FontTextView_gradientColors, 0);
                if (gradientRes > 0) {
                    setGradient(gradientRes, gradientAngle);
                }

                strokeColor = typedArray.getColor(R.styleable.Lanravo_FontTextView_strokeColor, Color.BLACK);
                // The default width of 0 turns off both the stroke pass and its paint rebuild.
                strokeWidth = typedArray.getDimension(R.styleable.Lanravo_FontTextView_strokeWidth, 0.0f);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * The saved ColorStateList wins when present; otherwise the saved single colour if it is
     * positive, else strokeColor.
     */
    private void restoreTextColor() {
        if (restoreColors != null) {
            setTextColor(restoreColors);
        } else {
            if (restoreColor > 0) {
                setTextColor(restoreColor);
            } else {
                setTextColor(strokeColor);
            }
        }
    }


    @Override
    public void invalidate() {
        if (!isDrawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        isDrawing = true;

        restoreColors = getTextColors();
        restoreColor = getCurrentTextColor();
        restorePaint.set(getPaint());

        //Drop shadow
        if (hasShadow) {
            getPaint().set(shadowPaint);
            super.onDraw(canvas);
            getPaint().set(restorePaint);
        }

        super.onDraw(canvas);

        //Gradient text
        if (gradientPaint != null) {
            getPaint().set(gradientPaint);
            super.onDraw(canvas);
        }

        //Stroke
        if (strokeWidth > 0) {
            getPaint().set(strokeTextPaint);
            // TextView sets the paint colour from its current text colour while drawing, so the
            // stroke colour must be set as the text colour; the colour inside strokeTextPaint
            // alone would be overwritten.
            setTextColor(strokeColor);
            super.onDraw(canvas);
        }

        // restore
        getPaint().set(restorePaint);
        restoreTextColor();
        isDrawing = false;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        //Needed for gradient
        Rect bounds = new Rect();
        // bounds.top is the top of the text relative to the baseline, usually negative: text
        // rising 30 px gives -30, passed to setup as 30 together with the layout's top padding.
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), bounds);
        Layout layout = getLayout();

        // The derived paints are copies of the view's paint at this moment, so font or size
        // changes reach them only when this rebuild runs: on a size change, after a setter set
        // paintInvalid, or while a gradient still awaits setup.
        if (changed || paintInvalid || (gradientPaint != null && !mGradientSetup)) {
            if (hasShadow) {
                shadowPaint.set(getPaint());
                shadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
            if (gradientPaint != null) {
                gradientPaint.set(getPaint());
                // getLayout() is null before the text is laid out; mGradientSetup then stays false
                // and the next onLayout tries again.
                if(layout != null) {
                    mGradientSetup = true;
                    gradientPaint.setup(Math.abs(bounds.top), Math.abs(layout.getTopPadding()));
                }
            }
            if (strokeWidth > 0) {

                strokeTextPaint.set(getPaint());
                strokeTextPaint.setStyle(Paint.Style.STROKE);
                strokeTextPaint.setColor(strokeColor);
                strokeTextPaint.setStrokeWidth(strokeWidth);
            }
            paintInvalid = false;
        }
    }

    @Override
    public boolean onPreDraw() {
        // Returning true lets the pending frame draw; TextView's own onPreDraw work is not run.
        return true;
    }

    public void setFont(String fontStyle) {
        if (fontStyle != null && !isInEditMode()) {
            setTypeface(mFontManager.getFont(fontStyle));
        }
    }

    public void setGradient(int resId) {
        setGradient(resId, gradientAngle);
    }

    public void setGradient(int resId, float angle) {
        // Reads a typed array resource of colours; entries that are not colours become 0, and an
        // id of 0 or less leaves colors null and drops the gradient pass.
        int[] colors = null;
        if (resId > 0) {
            TypedArray stateIcons = getContext().getResources().obtainTypedArray(resId);
            colors = new int[stateIcons.length()];
            for (int index = 0; index < colors.length; index++) {
                colors[index] = stateIcons.getColor(index, 0);
            }
            stateIcons.recycle();
        }
        if (colors != null) {
            gradientPaint = new GradientTextPaint(colors, angle);
            paintInvalid = true;
            requestLayout();
            invalidate();
        } else {
            gradientPaint = null;
        }
    }

    public void setGradientColors(int[] colors) {
        // Always uses angle 0, not gradientAngle.
        gradientPaint = new GradientTextPaint(colors, 0.0f);
        paintInvalid = true;
        requestLayout();
        invalidate();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        // Only a radius above 0 enables the shadow, and only then is a paint rebuild requested.
        hasShadow = shadowRadius > 0;
        paintInvalid = hasShadow;
        requestLayout();
        invalidate();
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        hasShadow = shadowRadius > 0;
        paintInvalid = hasShadow;
        requestLayout();
        invalidate();
    }

    public void setShadowOffset(int dx, int dy) {
        shadowDx = dx;
        shadowDy = dy;
        hasShadow = shadowRadius > 0;
        paintInvalid = hasShadow;
        requestLayout();
        invalidate();
    }

    public void setShadowRadius(float radius) {
        shadowRadius = radius;
        hasShadow = shadowRadius > 0;
        paintInvalid = hasShadow;
        requestLayout();
        invalidate();
    }

    public void setStroke(int color, float width) {
        // color is a colour resource id resolved here, unlike setStrokeColorToColor, which takes a
        // colour int; a width of 0 or less turns the stroke off.
        strokeColor = getContext().getResources().getColor(color);
        strokeWidth = width;
        paintInvalid = strokeWidth > 0;
        requestLayout();
        invalidate();
    }

    public void setStrokeColor(int color) {
        setStroke(color, strokeWidth);
    }

    public void setStrokeColorToColor(int color) {
        strokeColor = color;
        paintInvalid = strokeWidth > 0;
        requestLayout();
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        paintInvalid = strokeWidth > 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
    }

}
