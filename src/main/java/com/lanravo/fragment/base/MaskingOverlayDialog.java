package com.lanravo.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full screen tutorial overlay that darkens the screen except for the parts it points at
 * (widget/MaskingFrameLayout, whose cut-outs are in screen coordinates, hence the full screen
 * window). Subclasses give the overlay's content through createView.
 */
public abstract class MaskingOverlayDialog extends OverlayDialogFragment {

    /**
     * Builds the overlay's content, as onCreateView would.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog window is built; a full screen window keeps the
        // cut-outs' screen coordinates lined up.
        setFullscreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is discarded; only createView's content is used.
        super.onCreateView(inflater, container, savedInstanceState);
        return createView(inflater, container, savedInstanceState);
    }
}
