/*
 * Shows a non-cancelable, full-screen loading overlay with animated dots and an optional message.
 * Every instance is shown under one fragment tag, and the static show and dismiss helpers find the
 * current modal by that tag. This lets show remove the previous modal before adding a new one.
 * Dismissal either commits normally and logs any exception, or allows state loss for calls made
 * while the activity may be saving its state.
 */
package com.lanravo.fragment.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import timber.log.Timber;

public class ProgressModalDialog extends OverlayDialogFragment {

    /** Tag used for all progress modals */
    private static final String TAG = ProgressModalDialog.class.getCanonicalName();

    /**
     * Optional bundle key; when it is absent, the layout's own message text stays.
     */
    private static final String ARG_MESSAGE = ".messageString";
    private AnimationDrawable loadingAnimation;
    private ImageView loadingImage;

    public static ProgressModalDialog newInstance() {
        ProgressModalDialog dialog = new ProgressModalDialog();
        dialog.setArguments(new Bundle());
        // Set here, so a modal from either newInstance overload cannot be closed by the back
        // button or an outside tap.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Create this Dialog with a different message
     *
     * @param message The string message to display
     * @return The new {@link com.lanravo.fragment.dialog.ProgressModalDialog} with the specified message
     */
    public static ProgressModalDialog newInstance(String message) {
        ProgressModalDialog dialog = newInstance();
        dialog.getArguments().putString(ARG_MESSAGE, message);
        return dialog;
    }

    /**
     * Returns the new instance even when the manager is null, in which case it was never shown;
     * exceptions from show are logged and swallowed.
     */
    public static ProgressModalDialog show(FragmentManager manager) {
        dismiss(manager);
        ProgressModalDialog modal = newInstance();
        try {
            if(manager != null) {
                modal.show(manager, TAG);
            }
        } catch (Exception e) {
            Timber.e("Could not close progress modal", e);
        }
        return modal;
    }

    /**
     * Dismiss the progress modal, if it is currently shown
     */
    public static void dismiss(FragmentManager manager) {
        dismissInternal(manager, false);
    }

    /**
     * Dismiss the progress modal, allowing state loss
     * @param manager
     */
    public static void dismissAllowStateLoss(FragmentManager manager) {
        dismissInternal(manager, true);
    }

    /**
     * Helper to dismiss the progress fragment.
     *
     * @param manager
     * @param allowStateLoss Allow fragment manager to perform a commit even if it isn't safe (during activity pause)
     */
    public static void dismissInternal(FragmentManager manager, Boolean allowStateLoss) {
        // A null manager, or no fragment under the tag, makes this a no-op.
        if (manager != null) {
            Fragment frag = manager.findFragmentByTag(ProgressModalDialog.TAG);
            if (frag != null && frag instanceof DialogFragment) {

                // Only the normal dismiss below is wrapped in a try that logs any exception from
                // it.
                if (allowStateLoss) {
                    ((DialogFragment) frag).dismissAllowingStateLoss();
                }
                else {
                    try {
                        ((DialogFragment) frag).dismiss();
                    } catch (Exception e) {
                        Timber.e(e, "Tried to dismiss loading dialog, but could not");
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);

        // Clears the background dim, but only when a dialog already exists at this point.
        if (getDialog() != null) {
            getDialog().getWindow().setDimAmount(0.0f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_progress_modal, container, false);

        if (getArguments().containsKey(ARG_MESSAGE)) {
            ((TextView) byId(rootView, R.id.skz_progress_message)).setText(getArguments().getString(ARG_MESSAGE));
        }

        loadingImage = (ImageView) byId(rootView, R.id.loading_dots);

        createAnimation();

        return rootView;
    }

    /**
     * Builds a looping three-frame animation, 200 ms per frame for a 600 ms cycle, and starts it
     * at once. The casts require each loading_dots drawable to be a bitmap, and loadingImage must
     * already be set, which onCreateView does first.
     */
    private void createAnimation() {
        BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_0);
        BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_1);
        BitmapDrawable frame3 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_2);

        loadingAnimation = new AnimationDrawable();
        loadingAnimation.setOneShot(false);

        loadingAnimation.addFrame(frame1, 200);
        loadingAnimation.addFrame(frame2, 200);
        loadingAnimation.addFrame(frame3, 200);

        loadingImage.setImageDrawable(loadingAnimation);
        loadingAnimation.start();
    }
}
