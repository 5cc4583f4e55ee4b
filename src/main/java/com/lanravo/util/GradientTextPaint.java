/*
 * A text paint that fills glyphs with a linear gradient whose vertical placement the caller
 * supplies, instead of deriving it from font metrics. setup() must run before drawing for the
 * gradient to exist. It rebuilds the shader only when the height or offset changes.
 */
package com.lanravo.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

public class GradientTextPaint extends TextPaint {
    private final int[] mColors;
    private final float[] mPositions;
    private final float mAngle;

    private LinearGradient mGradient;
    private float mOffset;
    private float mHeight;

    public GradientTextPaint(int[] colors, float angle) {
        this.mPositions = new float[colors.length];
        this.mColors = colors;
        this.mAngle = angle;

        setAntiAlias(true);
        // Opaque black gives the shader full alpha, since a paint with a shader uses only the
        // alpha of its color.
        setColor(Color.BLACK);
    }

    private float getHeight(TextPaint tp) {
        return Math.abs(tp.getFontMetrics().descent) + Math.abs(tp.getFontMetrics().ascent);
    }

    public void setup(float height, float offset) {
        // Zero height or unchanged inputs reuse the previous shader, which stays null until the
        // first real setup.
        if (height == 0 || (height == mHeight && offset == mOffset)) {
            setShader(mGradient);
            return;
        }

        this.mHeight = height;
        this.mOffset = offset;

        float upperGradient = 1 / ((float) (mColors.length - 1));
        for (int i = 0; i < mColors.length; ++i) {
            mPositions[i] = i * upperGradient;
        }

        float endX;
        // The slant spans the offset plus the height. Height 30, offset 10 and 45 degrees give
        // endX ≈ 40, so the gradient runs from (0, 10) to (40, 40).
        if (mAngle > 0) endX = (float) ((mHeight + mOffset) * Math.tan(Math.PI * mAngle / 180));
        else endX = 0;

        float startY = mOffset;
        float endY = mOffset + mHeight;

        mGradient = new LinearGradient(0, startY, endX, endY, mColors, null, Shader.TileMode.CLAMP);
        setShader(mGradient);
    }
}
