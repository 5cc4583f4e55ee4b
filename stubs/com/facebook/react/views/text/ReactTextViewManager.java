// Stand-in for React Native's ReactTextViewManager (com.facebook.react.views.text, 0.29 API): the view
// manager of the JavaScript <Text> component ("RCTText"); a text update sets the view's text.
package com.facebook.react.views.text;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactTextViewManager extends ViewManager<ReactTextView> {
    @Override
    public String getName() {
        return "RCTText";
    }

    @Override
    public ReactTextView createViewInstance(ThemedReactContext context) {
        return new ReactTextView(context);
    }

    @Override
    public void updateExtraData(ReactTextView view, Object extraData) {
        view.setText(((ReactTextUpdate) extraData).getText());
    }
}
