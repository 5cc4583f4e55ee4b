/*
 * Paints spanned text with a linear gradient that runs from the top to the bottom of the font's
 * height, optionally slanted by an angle in degrees. The shader is rebuilt only when the paint's
 * font height changes; otherwise the one from the last draw is reused.
 */
package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import timber.log.Timber;

public class GradientSpan extends CharacterStyle implements UpdateAppearance {
    private final int[] mColors;
    private final float[] mPositions;
    private final float mAngle;

    private LinearGradient mGradient;
    private float mEndX;
    private float mHeight;

    public GradientSpan(int[] colors, float angle) {
        this.mPositions = new float[colors.length];
        this.mColors = colors;
        this.mAngle = angle;
    }

    private float getHeight(TextPaint tp) {
        // Ascent is negative, so adding the absolute values gives the full height from ascent to
        // descent.
        return Math.abs(tp.getFontMetrics().descent) + Math.abs(tp.getFontMetrics().ascent);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        float height = getHeight(tp);
        // At zero height the cached shader is applied as is. Before the first build it is null,
        // which clears the paint's shader.
        if (height == 0 || height == mHeight) {
            tp.setShader(mGradient);
            return;
        }

        this.mHeight = height;
        float upperGradient = 1 / ((float) (mColors.length - 1));
        for (int i = 0; i < mColors.length; ++i) {
            mPositions[i] = i * upperGradient;
        }

        if (mAngle > 0) {
            // The end point moves right by height times tan(angle). A 40px height at 45 degrees
            // ends near (40, 40), a diagonal, while zero or negative angles keep the gradient
            // vertical.
            mEndX = (float) (mHeight * Math.tan(Math.PI * mAngle / 180));
            Timber.d("(%.1f, %.1f)", mEndX, mHeight);
        } else {
            mEndX = 0;
        }

        mGradient = new LinearGradient(0, 0, mEndX, mHeight, mColors, null, Shader.TileMode.CLAMP);
        tp.setShader(mGradient);
    }
}
