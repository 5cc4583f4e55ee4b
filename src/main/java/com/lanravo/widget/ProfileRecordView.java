/*
 * Plots a string of match outcomes as a row of rings joined by lines: 'N' sits on the vertical
 * centre, 'L' near the bottom, and any other character on the top row. onLayout builds vertical
 * gradients for each row and each kind of line from the view height, then computeGraphics places
 * the points across the width; setRecord recomputes them without a new layout. onDraw draws offset
 * shadows, then lines, then rings, cutting each ring's centre to transparent with a CLEAR paint.
 */
package com.lanravo.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lanravo.R;
import timber.log.Timber;

public class ProfileRecordView extends View {
    private final RectF mBounds = new RectF();
    private final Paint mPaintShadow = new Paint();
    private final Paint mPaintLines = new Paint();
    private final Paint mPaintCircle = new Paint();
    private final Paint mPaintPunch = new Paint();

    private String mRecord;

    private float mSpacing;
    private float mRadius;
    private float mPunch;
    private float mPadding;
    /**
     * Vertical offset of the shadow copies, in pixels; the bottom row is raised by this much so
     * its shadow fits.
     */
    private float mShadowDy = 3;

    /**
     * Each RectF holds a segment's start point in left/top and its end point in right/bottom; it
     * is used as a pair of points, not as a rectangle.
     */
    private RectF[] mLines;
    private Shader[] mLineShaders;

    private Shader[] mCircleShaders;
    private PointF[] mCircles;
    private Shader mGradientCircleWin;
    private Shader mGradientCircleTie;
    private Shader mGradientCircleLoss;
    private Shader mGradientLineWinLoss;
    private Shader mGradientLineWinTie;
    private Shader mGradientLineTieLoss;


    public ProfileRecordView(Context context) {
        super(context);
        init(context, null);
    }

    public ProfileRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProfileRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileRecordView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void buildCircles() {
        for (int i = 0; i < mRecord.length(); i++) {
            String outcome = mRecord.substring(i, i + 1);

            // A single match has no spacing to divide
            if (mRecord.length() == 1) {
                // With one character, computeGraphics divides by zero and gets an infinite float
                // spacing, and 0 times infinity is NaN; a spacing of 1 keeps cx at mPadding.
                mSpacing = 1F;
            }

            float cx = mPadding + i * mSpacing;
            float cy = mPadding;

            // Top row and win gradient by default, so any character other than N or L is drawn as
            // W.
            mCircleShaders[i] = mGradientCircleWin;
            if ("N".equals(outcome)) {
                cy = mBounds.centerY();
                mCircleShaders[i] = mGradientCircleTie;
            } else if ("L".equals(outcome)) {
                // Height 100, padding 9 and shadow 3 put the bottom ring at y = 88 and its shadow
                // at 91, whose outer edge then reaches 100.
                cy = mBounds.height() - mPadding - mShadowDy;
                mCircleShaders[i] = mGradientCircleLoss;
            }

            mCircles[i] = new PointF(cx, cy);
        }
    }

    private void buildLines() {
        for (int i = 0; i < mRecord.length() - 1; i++) {
            String left = mRecord.substring(i, i + 1);
            String right = mRecord.substring(i + 1, i + 2);

            float start_x = mPadding + (i * mSpacing);
            float start_y = mPadding;

            switch (left) {
                case "N":
                    start_y = mBounds.centerY();
                    break;

                case "L":
                    start_y = mBounds.height() - mPadding - mShadowDy;
                    break;
            }

            float end_x = mPadding + ((i + 1) * mSpacing);
            float end_y = mPadding;

            switch (right) {
                case "N":
                    end_y = mBounds.centerY();
                    break;

                case "L":
                    end_y = mBounds.height() - mPadding - mShadowDy;
                    break;
            }

            mLines[i] = new RectF(start_x, start_y, end_x, end_y);

            // Pairs on one row (WW, NN, LL) take the win-tie or win-loss gradient; a pair with a
            // character outside W, N and L matches no case and leaves its shader null.
            switch (left + right) {
                case "WN":
                case "NW":
                case "WW":
                case "NN":
                    mLineShaders[i] = mGradientLineWinTie;
                    break;

                case "NL":
                case "LN":
                    mLineShaders[i] = mGradientLineTieLoss;
                    break;

                case "WL":
                case "LW":
                case "LL":
                    mLineShaders[i] = mGradientLineWinLoss;
                    break;
            }
        }
    }

    private void computeGraphics() {
        // Nothing is built without a record or before onLayout has set mBounds, and a null mLines
        // makes onDraw skip. Otherwise the points are spread between the paddings: width 200,
        // padding 9 and "WNL" give (200 - 18) / 2 = 91, so x = 9, 100 and 191.
        if (mRecord == null || mRecord.length() == 0 || mBounds.isEmpty()) {
            mLines = null;
            return; // If we don't have a record give up
        }

        // Recalculate spacing
        mSpacing = (mBounds.width() - mPadding * 2) / (mRecord.length() - 1);

        // Create shaders for lines
        mLines = new RectF[mRecord.length() - 1];
        mLineShaders = new Shader[mLines.length];
        buildLines();

        // Create circles for bools
        mCircles = new PointF[mRecord.length()];
        mCircleShaders = new Shader[mCircles.length];
        buildCircles();
    }

    private void init(Context context, AttributeSet attrs) {
        // A software layer lets the CLEAR punch paint leave transparent pixels in this view's own
        // bitmap.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //Need default stroke width for correction on circle scale
        float strokeWidth = getResources().getDimension(R.dimen.skz_profile_record_stroke_width);

        mRadius = getResources().getDisplayMetrics().density * 8;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Lanravo_ProfileRecordView);
            try {
                mRecord = a.getString(R.styleable.Lanravo_ProfileRecordView_record);
                mRadius = a.getDimension(R.styleable.Lanravo_ProfileRecordView_radius, mRadius);
                strokeWidth = a.getDimension(R.styleable.Lanravo_ProfileRecordView_stroke, strokeWidth);
            } catch (Exception e) {
                Timber.e(e, "Failed to get attributes for ProfileRecordView!");
            } finally {
                a.recycle();
            }
        }

        // The ring stroke is centred on mRadius, so its inner edge is at mRadius - strokeWidth /
        // 2, and the punch reaches just past it to clear anything inside the ring: radius 8 and
        // stroke 2 give an inner edge at 7, a punch of 7.2 and a padding of 9, which keeps the
        // outer edge inside the view.
        mPunch = mRadius -0.4f* strokeWidth;
        // Add shadow and stroke to padding
        mPadding = mRadius + strokeWidth / 2;

        // Shadow paint
        mPaintShadow.setColor(getResources().getColor(R.color.skz_profile_shadow));
        mPaintShadow.setStyle(Style.STROKE);
        mPaintShadow.setStrokeWidth(strokeWidth);
        mPaintShadow.setAntiAlias(true);

        // Lines paint
        mPaintLines.setStyle(Style.STROKE);
        mPaintLines.setStrokeWidth(strokeWidth);
        mPaintLines.setAntiAlias(true);

        // Bool circles paint
        mPaintCircle.setStyle(Style.STROKE);
        mPaintCircle.setStrokeWidth(strokeWidth);
        mPaintCircle.setAntiAlias(true);

        // Hole punch paint
        mPaintPunch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaintPunch.setColor(0x00000000);
        mPaintPunch.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRecord == null || mLines == null) {
            return; // If we don't have a valid record do nothing
        }

        // Draw Shadows
        for (RectF line : mLines) {
            canvas.drawLine(line.left, line.top + mShadowDy, line.right, line.bottom + mShadowDy, mPaintShadow);
        }
        for (PointF circle : mCircles) {
            canvas.drawCircle(circle.x, circle.y + mShadowDy, mRadius, mPaintShadow);
        }

        // Draw lines
        for (int i = 0; i < mLines.length; i++) {
            mPaintLines.setShader(mLineShaders[i]);
            canvas.drawLine(mLines[i].left, mLines[i].top, mLines[i].right, mLines[i].bottom, mPaintLines);
        }

        // Draw circles
        for (int i = 0; i < mCircles.length; i++) {
            mPaintCircle.setShader(mCircleShaders[i]);
            canvas.drawCircle(mCircles[i].x, mCircles[i].y, mRadius, mPaintCircle);
            // Drawn right after each ring, so it clears the line ends and shadows that fall inside
            // that ring.
            canvas.drawCircle(mCircles[i].x, mCircles[i].y, mPunch, mPaintPunch);
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Gradients depend on the height and spacing depends on the width, so both are rebuilt
        // only when the bounds change.
        if (!changed) {
            return; // Nothing to do. Only calculate gradients on changed.
        }

        final int widthSpec = right - left;
        final int heightSpec = bottom - top;

        if (widthSpec == 0 || heightSpec == 0) {
            return; // Broken layout. We're not going anywhere with no bounds.
        }

        mBounds.set(0, 0, widthSpec, heightSpec);

        //Calculate gradients
        float winPad = mPadding;
        float tiePad = mBounds.centerY();
        float lossPad = mBounds.height();

        Resources currentResource = getResources();
        int colourWinTop = currentResource.getColor(R.color.skz_profile_win_top);
        int colourWinBottom = currentResource.getColor(R.color.skz_profile_win_bottom);

        int colourTieTop = currentResource.getColor(R.color.skz_profile_tie_top);
        int colourTieBottom = currentResource.getColor(R.color.skz_profile_tie_bottom);

        int colourLossTop = currentResource.getColor(R.color.skz_profile_loss_top);
        int colourLossBottom = currentResource.getColor(R.color.skz_profile_loss_bottom);

        //Circles
        mGradientCircleWin = new LinearGradient(0, 0, 0, winPad * 2, colourWinTop, colourWinBottom, TileMode.CLAMP);
        // Each ring gradient spans its own row: the win ring from 0 to 2 × mPadding around its
        // centre at mPadding, the tie ring mPadding either side of the vertical centre, the loss
        // ring the last 2 × mPadding of the height.
        mGradientCircleTie = new LinearGradient(0, tiePad - winPad, 0, tiePad + winPad, colourTieTop, colourTieBottom, TileMode.CLAMP);
        mGradientCircleLoss = new LinearGradient(0, lossPad - winPad * 2, 0, lossPad, colourLossTop, colourLossBottom, TileMode.CLAMP);

        //Lines
        mGradientLineWinLoss = new LinearGradient(0, winPad, 0, lossPad - winPad, colourWinBottom, colourLossTop, TileMode.CLAMP);
        // Line gradients run from the upper row's bottom colour to the lower row's top colour
        // between the padding lines; height 100 and padding 9 give 9 to 91 for win-loss.
        mGradientLineWinTie = new LinearGradient(0, winPad, 0, tiePad - winPad, colourWinBottom, colourTieTop, TileMode.CLAMP);
        mGradientLineTieLoss = new LinearGradient(0, tiePad + winPad, 0, lossPad - winPad, colourTieBottom, colourLossTop, TileMode.CLAMP);

        // Points are placed only after the gradients exist, because buildLines and buildCircles
        // store these shader references.
        computeGraphics();
    }

    public void setRecord(String newRecord) {
        // newRecord must not be null; it is uppercased with the default locale, so "wnl" plots as
        // "WNL", and the points are recomputed from the current bounds.
        mRecord = newRecord.toUpperCase();
        Timber.d("Record: %S", newRecord);

        invalidate();
        computeGraphics();
    }
}
