/*
 * Supplies the content of a navigation drawer whose seven menu entries each report their view id
 * to the host activity through NavigationDrawerCallbacks. The host then decides what to show. The
 * host must implement that interface, or attachment throws. setUp, called by the host, records the
 * container view and DrawerLayout and sets the drawer shadow.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.util.LanravoPreferences;

public class MenuDrawerFragment extends android.support.v4.app.Fragment {

    private int mCurrentSelectedPosition = 0;
    /**
     * Shared by every menu entry, which are told apart by the clicked view's id; clicks after
     * onDetach are dropped.
     */
    protected View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNavItemSelected(v.getId());
                }
        }
    };
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host lacks.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        view.findViewById(R.id.menu_ticketz).setOnClickListener(mListener);
        view.findViewById(R.id.menu_friends).setOnClickListener(mListener);
        view.findViewById(R.id.menu_profile).setOnClickListener(mListener);
        view.findViewById(R.id.menu_trophies).setOnClickListener(mListener);
        view.findViewById(R.id.menu_account).setOnClickListener(mListener);
        view.findViewById(R.id.menu_help).setOnClickListener(mListener);
        view.findViewById(R.id.menu_exit).setOnClickListener(mListener);
        // Hides the whole exit frame, not just the button, unless preferences allow exiting.
        if (!LanravoPreferences.instance(getActivity()).isExitAllowed()) {
            view.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the listener stops calling into a detached activity.
        mCallbacks = null;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the fragment attached, since it looks the container up in the activity.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The shadow is drawn on the END edge.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     *
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         *
         * @param viewId The view ID of the selected item.
         */
        void onNavItemSelected(int viewId);
    }
}
