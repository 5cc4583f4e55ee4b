package com.lanravo.fragment.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.activity.LanravoActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ViewUtils;

/**
 * Base of the SDK's screens: the fragment counterparts of LanravoActivity's convenience helpers.
 * The progress modal and dialogs go to this fragment's own manager, so a dialog shown with a target
 * fragment lives beside it.
 */
public abstract class BaseLanravoFragment extends Fragment {

    /**
     * Tag of the dialogs shown through showDialog.
     */
    private static final String DIALOG_TAG = "dialog";

    /**
     * The view type is whatever the caller assigns to; a mismatch fails there with
     * ClassCastException.
     */
    public <T extends View> T byId(View target, int viewId) {
        return ViewUtils.byId(target, viewId);
    }

    /**
     * The listener is attached only if the view exists; a missing id returns null.
     */
    public <T extends View> T byIdWithClick(View target, int viewId, View.OnClickListener listener) {
        return ViewUtils.byIdWithClick(target, viewId, listener);
    }

    /**
     * convenience wrapper
     */
    public void hideProgressModal() {
        // Dismisses through this fragment's manager, the one showProgressModal uses, so call both
        // on the same fragment.
        ProgressModalDialog.dismiss(getFragmentManager());
    }

    /**
     * Asks the host LanravoActivity to show the given fragment in its contents container, on the
     * back stack.
     */
    public void navigateTo(Fragment fragment) {
        // Does nothing when detached or hosted by any other activity.
        if (getActivity() instanceof LanravoActivity) {
            ((LanravoActivity) getActivity()).navigateTo(fragment);
        }
    }

    /**
     * convenience wrapper
     */
    public void placeholderToast(String copy) {
        ViewUtils.placeholderToast(getActivity(), copy);
    }

    /**
     * Shows the dialog through this fragment's manager. Nothing is shown once the fragment has
     * left its manager (a late network callback).
     */
    public void showDialog(DialogFragment dialog) {
        if (getFragmentManager() != null) {
            // Every dialog shown here gets the same tag.
            dialog.show(getFragmentManager(), DIALOG_TAG);
        }
    }

    /**
     * convenience wrapper
     */
    public void showProgressModal() {
        // Pair with hideProgressModal on this fragment.
        ProgressModalDialog.show(getFragmentManager());
    }
}
