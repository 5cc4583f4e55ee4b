package com.lanravo.react;

import android.widget.Button;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * View manager for the "SKZPlayButton" component: a plain button that JavaScript places.
 */
public class PlayButtonViewManager extends SimpleViewManager<Button> {

    public static final String REACT_CLASS = "SKZPlayButton";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected Button createViewInstance(ThemedReactContext context) {
        return new Button(context);
    }
}
