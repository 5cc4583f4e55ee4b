/*
 * Loads typefaces from the app's assets through one shared instance that caches them by filename.
 * Static helpers wrap text in spans for gradients, a solid color or an asset typeface. instance()
 * creates the singleton on its first call and keeps that context's AssetManager; later calls reuse
 * it and can only change the default font. getFont() serves from the cache and falls back to
 * fetchFont(), which stores a typeface only after it loads, so a filename that fails is tried
 * again on every request.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.lanravo.R;
import timber.log.Timber;

public class FontManager {

    /**
     * A single code point written as a UTF-16 surrogate pair, so it takes two chars in a string.
     */
    public static final String Z_SYMBOL_CODE = "\uD83C\uDD69";

    private static FontManager sInstance;
    private String              defaultFilename;
    private AssetManager        assets;
    private SimpleArrayMap<String, Typeface> fonts = new SimpleArrayMap<>();

    private FontManager() {}

    /**
     * Applies a Typeface object directly instead of selecting a font by family name. The empty
     * family passed to super is not used by the overrides below.
     */
    public static class AssetTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public AssetTypefaceSpan(Typeface type) {
            super("");
            newType = type;
        }

        static void applyTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // Styles the old paint had that the new face lacks are simulated. With an old style of
            // BOLD_ITALIC (3) and a BOLD face (1), fake is 3 & ~1 = 2, so only the italic skew is
            // added.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }

        @Override
        public Typeface getTypeface() {
            return newType;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            applyTypeFace(paint, newType);
        }

        /**
         * Measuring applies the same typeface as drawing, so measured widths match the drawn text.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeFace(paint, newType);
        }

    }

    public static Spannable cashSpan(Context context, CharSequence s) {
        return gradientResourceSpan(context, s, R.color.cash_top, R.color.cash_bottom);
    }

    public static Spannable colorSpan(CharSequence s, int color) {
        Spannable spannable = new SpannableStringBuilder(s);
        spannable.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static Spannable gradientResourceSpan(Context context, CharSequence s, int resource) {
        // The resource must be an integer array of colors. With angle 0 they are spread straight
        // from top to bottom.
        return gradientSpan(s, context.getResources().getIntArray(resource), 0f);
    }

    public static Spannable gradientResourceSpan(Context context, CharSequence s, int resourceTop, int resourceBottom) {
        int[] res = new int[]{context.getResources().getColor(resourceTop), context.getResources().getColor(resourceBottom)};
        return gradientSpan(s, res, 0f);
    }

    public static Spannable gradientSpan(CharSequence s, int[] colors, float angle) {
        Spannable spannable = new SpannableStringBuilder(s);
        spannable.setSpan(new GradientSpan(colors, angle), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static FontManager instance(Context context) {
        return instance(context, null);
    }

    public static FontManager instance(Context context, String defaultFilename) {
        // Only the first caller's context supplies the AssetManager; contexts passed later are
        // ignored.
        if (sInstance == null) {
            sInstance = new FontManager();
            sInstance.assets = context.getAssets();
        }

        if (defaultFilename != null) {
            sInstance.setDefault(defaultFilename);
        }

        return sInstance;
    }

    public static Spannable ticketzSpan(Context context, CharSequence s) {
        return gradientResourceSpan(context, s, R.color.ticketz_top, R.color.ticketz_bottom);
    }

    public static Spannable zSpan(Context context, CharSequence s) {
        return gradientResourceSpan(context, s, R.color.z_top, R.color.z_bottom);
    }

    public Typeface getDefaultFont() {
        return getFont(defaultFilename);
    }

    public String getDefaultFontName() {
        return defaultFilename;
    }

    public Typeface getFont(String filename) {
        if (fonts.containsKey(filename))
            return fonts.get(filename);

        return fetchFont(filename);
    }

    public void setDefault(String filename) {
        // A filename that cannot be loaded leaves the previous default in place.
        if (filename != null && getFont(filename) != null) {
            this.defaultFilename = filename;
        }
    }

    public Spannable span(CharSequence s) {
        return span(s, defaultFilename);
    }

    public Spannable span(CharSequence s, String filename) {
        Spannable spannable = new SpannableStringBuilder(s);
        Typeface font = getFont(filename);

        // Without a loadable font, the copy is returned with no span.
        if (font != null) {
            spannable.setSpan(new AssetTypefaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    private Typeface fetchFont(String filename) {
        Typeface result = null;

        try {
            result = Typeface.createFromAsset(assets, filename);
            fonts.put(filename, result);
        } catch (RuntimeException ignored) {
            Timber.e("Could not find font at '%s'", filename);
            ignored.printStackTrace();
        }

        return result;
    }

    public SpannableStringBuilder changeZStringToZSymbol(String text) {
        SpannableStringBuilder str = null;
        int index = text.toLowerCase().indexOf("z");
        // Only a z after the first character is handled. If there is no z, or it is the first
        // character, the method returns null. For example, "Prize" gives index 4.
        if (index > 0) {
            str = new SpannableStringBuilder(text);
            // The span covers just the z and is attached before that one char is swapped for the
            // two-char symbol, so the result is one char longer than the input.
            str.setSpan(new AssetTypefaceSpan(getFont("fonts/symbola.otf")), index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            str.replace(index, index + 1, Z_SYMBOL_CODE);
        }
        return str;
    }
}
