/*
 * Inflates the welcome layout and records the id of its container. On every resume it replaces
 * itself in that container with FTUEFragment, adding the transaction to the back stack under
 * "welcome".
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseLanravoFragment;

public class WelcomeFragment extends BaseLanravoFragment {
    /**
     * Stays -1 until onCreateView stores the container's id.
     */
    public int mContainerId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.welcome_fragment, container, false);
        mContainerId = container.getId();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getSupportFragmentManager().beginTransaction().replace(mContainerId, new FTUEFragment()).addToBackStack("welcome").commit();
    }
}
