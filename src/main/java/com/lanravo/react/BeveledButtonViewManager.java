package com.lanravo.react;

import android.widget.Button;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * View manager for the "SKZBeveledButton" component: a plain button that JavaScript places.
 */
public class BeveledButtonViewManager extends SimpleViewManager<Button> {

    /**
     * The name JavaScript uses for the component; it must match the JavaScript side.
     */
    public static final String REACT_CLASS = "SKZBeveledButton";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected Button createViewInstance(ThemedReactContext context) {
        // A new Button is made for each component instance, on the themed context.
        return new Button(context);
    }
}
