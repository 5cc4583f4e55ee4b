package com.lanravo.fragment.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.lanravo.widget.AbstractStateSavingAdapter;

/**
 * A home screen built around one RecyclerView. The adapter is kept here as well as on the view,
 * so it survives the view being destroyed on the back stack, and a state-saving adapter writes
 * its items into the saved state. Subclasses rebuild their adapter from that same Bundle (their
 * adapters' Bundle constructors read the keys onSaveInstanceState wrote).
 */
public abstract class RecyclerViewFragment extends BaseHomeFragment {

    private RecyclerView mRecyclerView;
    /**
     * Kept apart from the view so it outlives the RecyclerView across a back-stack round trip.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * @return the adapter last set, or null before any
     */
    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Saves a state-saving adapter's items; other adapters, or none yet, save nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter instanceof AbstractStateSavingAdapter) {
            ((AbstractStateSavingAdapter) mAdapter).onSaveInstanceState(outState);
        }
    }

    /**
     * Replaces the adapter, resetting the list. The adapter is kept and given to the RecyclerView
     * set next (the view is rebuilt when the screen comes back from the back stack).
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        if (mRecyclerView != null) {
            // RecyclerView.setAdapter drops the views of the old adapter, so the list starts over
            // from the top.
            mRecyclerView.setAdapter(adapter);
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Null is accepted when the view goes away; the adapter stays here for the next view.
        mRecyclerView = recyclerView;
        // Hands the kept adapter to a rebuilt view. With no adapter yet, the view stays empty
        // until setAdapter.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Replaces the adapter keeping the views on screen and the scroll position, for a refresh of
     * the same list.
     */
    public void swapAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        if (mRecyclerView != null) {
            // With false, the current views are not all recycled, so they can be reused for the
            // new adapter's items.
            mRecyclerView.swapAdapter(adapter, false);
        }
    }
}
