package com.lanravo.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shadow pass of the SDK's text: set from code on a text already shown, it is drawn, once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTextViewTest {

    @Test
    public void aShadowSetOnAShownTextIsDrawnOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FontTextView text = new FontTextView(activity);
        text.setText("I");
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80);
        text.setTextColor(Color.BLACK);
        activity.setContentView(text, new ViewGroup.LayoutParams(200, 120));
        shadowOf(Looper.getMainLooper()).idle();

        // Half-transparent red, well to the right of the letter.
        text.setShadowLayer(1, 60, 0, 0x80ff0000);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawn = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(drawn));

        int deepest = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                int pixel = drawn.getPixel(x, y);
                if (Color.red(pixel) > 0 && Color.green(pixel) == 0) {
                    deepest = Math.max(deepest, Color.alpha(pixel));
                }
            }
        }
        // Drawn twice, the shadow would be three quarters opaque.
        assertTrue("shadow alpha " + deepest, deepest > 0x60 && deepest < 0xa0);
    }
}
