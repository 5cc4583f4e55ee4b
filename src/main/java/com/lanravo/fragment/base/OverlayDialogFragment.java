package com.lanravo.fragment.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanravo.util.ViewUtils;

/**
 * A DialogFragment drawn over the current screen. Shown as a dialog it has no title; in full
 * screen mode its window fills the screen on a transparent background, so the layout itself draws
 * the overlay. Added to a container as a plain fragment (no dialog), it is an ordinary view and
 * the full screen flag only records the mode.
 */
public abstract class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen;

    public <T extends View> T byId(View target, int viewId) {
        return ViewUtils.byId(target, viewId);
    }

    /**
     * The listener is attached only if the view exists; a missing id returns null.
     */
    public <T extends View> T byIdWithClick(View target, int viewId, View.OnClickListener listener) {
        return ViewUtils.byIdWithClick(target, viewId, listener);
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is built, which happens after onCreate. Theme
        // 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * The window is sized here, after the dialog got its content: a full screen flag set any time
     * before (in onCreate, onCreateView or onActivityCreated) applies.
     */
    @Override
    public void onStart() {
        super.onStart();
        applyFullscreen();
    }

    /**
     * convenience wrapper
     */
    public void placeholderToast(String copy) {
        ViewUtils.placeholderToast(getActivity(), copy);
    }

    /**
     * May be called before the fragment is shown, or from its own creation callbacks.
     */
    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
        // Before the fragment resumes, onStart applies the flag. Once it has resumed, onStart has
        // already run, so the window is sized here.
        if (isResumed()) {
            applyFullscreen();
        }
    }

    private void applyFullscreen() {
        // getDialog() is null when the fragment is added as a plain view, and then there is no
        // window to size.
        if (mFullscreen && getDialog() != null) {
            Window window = getDialog().getWindow();
            // With a transparent background the dialog's own frame doesn't show, so only the
            // layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
