/*
 * Registers LabelView with React Native under "SKZLabel" and maps JavaScript props onto its
 * setters; each prop's declared default is applied when the prop is removed. Font sizes are
 * converted from dip to whole pixels before reaching the view. Each text update's spannable is
 * handed to the view before the parent class applies it.
 */
package com.lanravo.react;

import android.text.SpannableStringBuilder;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.text.ReactTextViewManager;

public class LabelViewManager extends ReactTextViewManager {

    @VisibleForTesting
    public static final String REACT_CLASS = "SKZLabel";

    @Override
    public LabelView createViewInstance(final ThemedReactContext context) {
        return new LabelView(context);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "adjustsFontSizeToFit", defaultBoolean = true)
    public void setAdjustsFontSizeToFit(final LabelView view, boolean bool) {
        view.setAdjustsFontSizeToFit(bool);
    }

    @ReactProp(name = "fontSize", defaultFloat = 10)
    public void setFontSize(final LabelView view, float fontSize) {
        // Rounded up to whole pixels, for example 10 dip at density 2.75 gives 27.5 and then 28;
        // LabelView's setTextSize(float) treats this value as pixels.
        final float fontSizeDip = (float) Math.ceil(PixelUtil.toPixelFromDIP(fontSize));
        view.setTextSize(fontSizeDip);
    }

    @ReactProp(name = "gradientColors", customType = "ColorArray")
    public void setGradientColors(final LabelView view, ReadableArray gradient) {
        // A prop cleared to null clears the gradient.
        if (gradient == null) {
            view.setGradient(0, 0f);
            return;
        }
        // Each entry is read as an int colour, matching what GradientTextPaint receives.
        int[] array = new int[gradient.size()];
       for (int i = 0; i < gradient.size(); ++i) {
            array[i] = gradient.getInt(i);
        }
        // Custom support for gradient colors
        view.setGradientColors(array);
    }

    @ReactProp(name = "minimumFontScale", defaultFloat = 0.25f)
    public void setMinimumFontScale(final LabelView view, float minimumFontScale) {
        view.setMinTextScale(minimumFontScale);
    }

    @ReactProp(name = "numberOfLines", defaultInt = 1)
    public void setNumberOfLines(final LabelView view, int numberOfLines) {
        // A count of 1 uses setSingleLine, which also switches TextView to single-line mode; every
        // other count goes to setMaxLines.
        if (numberOfLines == 1) {
            view.setSingleLine(true);
        } else {
            view.setMaxLines(numberOfLines);
        }
    }

    @ReactProp(name = "strokeColor", customType = "Color")
    public void setStrokeColor(final LabelView view, int strokeColor) {
        // The prop already arrives as a colour int, so no resource lookup is done, unlike
        // setStrokeColor on the view.
        view.setStrokeColorToColor(strokeColor);
    }

    @ReactProp(name = "strokeSize", defaultFloat = 0f)
    public void setStrokeWidth(final LabelView view, float strokeSize) {
        view.setStrokeWidth(strokeSize);
    }

    @ReactProp(name = "text")
    public void setText(final LabelView view, final String sequence) {
        view.setText(sequence);
    }

    @Override
    public void updateExtraData(ReactTextView view, Object extraData) {
        final ReactTextUpdate update = (ReactTextUpdate) extraData;
        // Set SpannableStringBuilder
        final LabelView labelView = (LabelView) view;
        // The spannable is stored before super applies the update, so that the fitting triggered
        // by its setText can update the spannable's size span; the update's text must be a
        // SpannableStringBuilder or the cast throws ClassCastException.
        labelView.setSpannableStringBuilder((SpannableStringBuilder) update.getText());
        super.updateExtraData(view, extraData);
    }
}
