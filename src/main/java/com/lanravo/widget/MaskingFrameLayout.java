/*
 * Covers the view with a solid mask colour and clears rectangles in it, so whatever lies under
 * this view shows through those holes. The rectangles are given in screen coordinates and
 * converted to view coordinates whenever the layout bounds change.
 */
package com.lanravo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class MaskingFrameLayout extends FrameLayout {

    protected final Rect[] mUnmaskAreas;
    private final Rect[] mUnmaskAreaAdjusted;
    private final Paint mUnmaskPaint = new Paint();
    protected final int mMaskColor;
    
    //multi unmask area version
    public MaskingFrameLayout(Context context, int maskColor, Rect... unmaskAreas) {
        super(context);
        setWillNotDraw(false);
        // The software layer gives the CLEAR paint this view's own bitmap to clear to transparent;
        // setWillNotDraw(false) makes the FrameLayout call onDraw at all.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mMaskColor = maskColor;
        mUnmaskAreas = unmaskAreas != null? unmaskAreas : new Rect[0];
        mUnmaskAreaAdjusted = new Rect[mUnmaskAreas.length];
        for(int index = 0; index < mUnmaskAreaAdjusted.length; ++index) {
            mUnmaskAreaAdjusted[index] = new Rect();
        }
        mUnmaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mUnmaskPaint.setAntiAlias(true);

    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mMaskColor);
        for(Rect unmaskArea : mUnmaskAreaAdjusted) {
            canvas.drawRect(unmaskArea, mUnmaskPaint);
        }
        // Children are drawn after onDraw, so they stay above the mask.
        super.onDraw(canvas);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(changed) {
            final int[] location = new int[2];
            getLocationOnScreen(location);
            
            for(int index = 0; index < mUnmaskAreas.length; ++index) {
                mUnmaskAreaAdjusted[index].set(mUnmaskAreas[index]);
                // Screen to local: an area at (100, 200, 300, 400) with the view at screen
                // position (0, 50) becomes (100, 150, 300, 350).
                mUnmaskAreaAdjusted[index].offset(-location[0], -location[1]);
            }
        }
    }
}
