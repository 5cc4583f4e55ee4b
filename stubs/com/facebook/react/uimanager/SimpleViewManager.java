// Stand-in for React Native's SimpleViewManager (com.facebook.react.uimanager, 0.29 API): a view manager
// whose views take no extra layout data.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
    @Override
    public void updateExtraData(T root, Object extraData) {
    }
}
