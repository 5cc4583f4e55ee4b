/*
 * Shows a full-screen, transparent tutorial overlay that highlights the first row of the trophies
 * list in the host activity and places the tutorial text and button beside it. onAttach marks the
 * tutorial as seen and picks up a listener from the target fragment. onCreateView inflates the
 * layout and wires the dismiss taps. onActivityCreated posts mTutorialRunner to the root view, and
 * onPause cancels it if it has not yet run. The runnable reads the on-screen rects of the recycler
 * view's first child, so that row must already be laid out when the posted message runs.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanravo.R;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.MaskingFrameLayout;

/**
 * TrophyTutorialDialog is a tutorial overlay for the trophies screen.
 */
public class TrophyTutorialDialog extends MaskingOverlayDialog {
    /**
     * Used as the fragment tag in show, so an earlier instance can be found and dismissed before a
     * new one is added.
     */
    private static final String TAG = TrophyTutorialDialog.class.getCanonicalName();

    /**
     * Stays null unless the target fragment implements the interface; the button click checks for
     * null.
     */
    private TrophyTutorialListener listener;

    /**
     * Assigned in onCreateView and later read by the runnable and by onPause, so those must run
     * after the view is created.
     */
    private ViewGroup rootView;
    /**
     * Looked up inside the runnable; the masking view is inserted into it at index 0.
     */
    private ViewGroup mainView;

    /**
     * Static constructor method. Create a new instance of this fragment.
     *
     * @return an instance of this fragment.
     */
    public static TrophyTutorialDialog newInstance() {
        TrophyTutorialDialog fragment = new TrophyTutorialDialog();
        Bundle args = new Bundle();

        // The bundle holds no values; it only makes getArguments() non-null for instances made
        // here.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Convenience static method to show the modal dialog.
     *
     * @param fragmentManager - current {@link FragmentManager}
     */
    public static void show(FragmentManager fragmentManager) {
        // A null manager is ignored, and nothing is shown.
        if (fragmentManager != null) {
            // Any dialog already under TAG is dismissed with state loss allowed, so at most one
            // tutorial is added per call, even after state has been saved.
            if (fragmentManager.findFragmentByTag(TAG) != null ) {
                Fragment old = fragmentManager.findFragmentByTag(TAG);
                if (old instanceof TrophyTutorialDialog ) {
                    ((TrophyTutorialDialog) old).dismissAllowingStateLoss();
                }
            }

            // This path sets no target fragment, so onAttach leaves listener null and the button
            // only dismisses.
            TrophyTutorialDialog dialog = new TrophyTutorialDialog();
            dialog.show(fragmentManager, TAG);
        }
    }

    /**
     * Returns no view; the layout is built in the onCreateView override below.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posting defers the measuring until the queued message runs, after the current pass, so
        // the rects the runnable reads have been filled in.
        rootView.post(mTutorialRunner);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The seen flag below is set on every attach, before any tap, so the tutorial counts as
        // seen even if it is closed at once.
        if (getTargetFragment() instanceof TrophyTutorialListener) {
            listener = (TrophyTutorialListener) getTargetFragment();
        }

        // We've completed this Fragment.
        LanravoUserPreferences.instance(getActivity()).setSeenTrophies(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // window setup is skipped then.
        if (getDialog() != null) {
            // Window features must be requested before the window's content is set, which is why
            // this comes first in onCreateView.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // No system dim, so the only darkening comes from the overlay color given to the
            // masking view.
            getDialog().getWindow().setDimAmount(0F);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.skz_trophies_tutorial, container, false);

        // A tap anywhere on the main view closes the tutorial without notifying the listener.
        byIdWithClick(rootView, R.id.skz_trophy_tutorial_main_view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Only the button reports to the listener, then closes the dialog.
        byIdWithClick(rootView, R.id.skz_trophy_tutorial_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTrophyTutorialClicked();
                }
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a posted runner that has not yet run from touching views after the fragment
        // pauses.
        rootView.removeCallbacks(mTutorialRunner);
    }

    /**
     * All the magic numbers here are operating to line everything up and put on top of the first item in the recycler view.
     */
    private Runnable mTutorialRunner = new Runnable() {
        @Override
        public void run() {
            // Guards against the fragment being detached between posting and running.
            if (getActivity() != null) {
                mainView = (ViewGroup) rootView.findViewById(R.id.skz_trophy_tutorial_main_view);

                // The recycler view is looked up in the host activity, not in this dialog's
                // layout; its child 0 is the first laid-out row and must exist here.
                RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.skz_trophy_recyclerview);
                View headerView = ((View) recyclerView.getChildAt(0));
                Rect imageGlobalRect = new Rect();
                Rect global = new Rect();
                // global holds the header row's visible bounds in screen coordinates, which later
                // set the main view's top padding.
                headerView.getGlobalVisibleRect(global);

                int overlayColor = getResources().getColor(R.color.skz_trophy_tutorial_overlay);

                View button = byId(rootView, R.id.skz_trophy_tutorial_button);
                RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();

                int location[] = new int[2];
                mainView.getLocationOnScreen(location);
                Rect offset = new Rect();
                offset.offset(-location[0], -location[1]);

                //allow for some white space between the highlight the gift and the tutorial text.
                float topPaddingPx = getResources().getDimension(R.dimen.skz_trophy_tut_top_padding);
                MaskingFrameLayout maskingView;
                // Portrait highlights only the gift image in the row, while landscape highlights
                // the whole trophy item root.
                if (ViewUtils.isPortrait(rootView)) {
                    ImageView image;
                    image = (ImageView) headerView.findViewById(R.id.skz_trophy_gift_image);
                    image.getGlobalVisibleRect(imageGlobalRect);


                     /*
                      * set margins so that the button floats above the text
                      * */
                    buttonLayoutParams.setMargins(
                            imageGlobalRect.left,
                            Math.round(imageGlobalRect.top - topPaddingPx),
                            Math.round(imageGlobalRect.right + topPaddingPx),
                            imageGlobalRect.bottom
                    );
                    // The margins span the image, with top and right pushed out by topPaddingPx,
                    // e.g. image (40, 300, 200, 460) with 24 px padding gives margins (40, 276,
                    // 224, 460).
                    button.setLayoutParams(buttonLayoutParams);

                    // The mask receives the overlay color and the image rect in screen
                    // coordinates.
                    maskingView = new MaskingFrameLayout(getActivity(), overlayColor, imageGlobalRect);
                    maskingView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    ));
                    // Pushes the tutorial content down to just under the row, e.g. global.bottom
                    // 500 and padding 24 gives a top padding of 476.
                    mainView.setPadding(0, Math.round(global.bottom - topPaddingPx), 0, 0);
                } else {
                    View trophy = headerView.findViewById(R.id.skz_trophy_item_left);
                    ImageView image;
                    View trophyRoot = headerView.findViewById(R.id.skz_trophy_item_root);
                    Rect trophyRootRect = new Rect();
                    trophyRoot.getGlobalVisibleRect(trophyRootRect);

                    image = (ImageView) trophy.findViewById(R.id.skz_trophy_gift_image);
                    image.getGlobalVisibleRect(imageGlobalRect);
                    buttonLayoutParams.setMargins(trophyRootRect.left,
                            Math.round(trophyRootRect.top - topPaddingPx),
                            trophyRootRect.right,
                            Math.round(trophyRootRect.bottom + topPaddingPx));

                    // Here top and bottom grow by the padding, e.g. root (0, 120, 800, 400) with
                    // 24 px gives margins (0, 96, 800, 424).
                    button.setLayoutParams(buttonLayoutParams);

                    maskingView = new MaskingFrameLayout(getActivity(), overlayColor, trophyRootRect);
                    maskingView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    ));
                    // Uses the row top minus half the padding, e.g. top 120 and padding 24 gives
                    // 108.
                    mainView.setPadding(0, Math.round(global.top - topPaddingPx / 2), 0, 0);

                    // set margin top so that congr. floats above text
                    FontTextView congr = (FontTextView) rootView.findViewById(R.id.skz_trophy_tutorial_congr);
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) congr.getLayoutParams();
                    // Half the row's top, e.g. 120 gives a 60 px top margin.
                    p.topMargin = global.top / 2;
                    congr.setLayoutParams(p);
                }

                // Index 0 puts the mask first in drawing order, behind the text and button already
                // in mainView.
                mainView.addView(maskingView, 0);
            }
        }
    };

}
