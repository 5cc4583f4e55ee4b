package com.lanravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.util.FontManager;

/**
 * An EditText whose typeface comes from the Lanravo_FontTextView font attribute through
 * FontManager.
 */
public class FontEditText extends EditText {
    FontManager manager;

    public FontEditText(final Context context) {
        super(context);
        init(null);
    }

    public FontEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FontEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        manager = FontManager.instance(getContext());
        if (attrs != null) {
            // Reuses the text view's font attribute so edit fields and text share one attribute
            // name.
            final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Lanravo_FontTextView);
            final String fontName = ta.getString(R.styleable.Lanravo_FontTextView_font);
            setFont(fontName);
            ta.recycle();
        }
    }

    public void setFont(final String fontName) {
        // Skipped when no font is given or in the layout editor, where custom fonts are not
        // loaded.
        if (fontName != null && !isInEditMode()) {
            setTypeface(manager.getFont(fontName));
        }
    }
}
