package com.lanravo.widget;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps its items in a list that can be written to and restored from a Bundle, so items must be
 * Parcelable through AdapterItem.
 */
public abstract class AbstractStateSavingAdapter<T extends AdapterItem, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private static final String CONTENTS = "adapter_contents";

    /**
     * Each item's view type comes from the item itself, letting subclasses mix row kinds in one
     * list.
     */
    protected final ArrayList<T> mItems = new ArrayList<>();

    public AbstractStateSavingAdapter() {

    }

    public AbstractStateSavingAdapter(final Bundle savedInstanceState) {
        // Expects the Bundle to hold a list saved by onSaveInstanceState under the same key; a
        // missing key makes addAll fail.
        mItems.addAll(savedInstanceState.<T>getParcelableArrayList(CONTENTS));
    }

    public AbstractStateSavingAdapter(final Collection<? extends T> items) {
        mItems.addAll(items);
    }

    /**
     * Does not notify observers; callers must refresh the RecyclerView themselves.
     */
    public void addAll(final Collection<? extends T> items) {
        mItems.addAll(items);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return mItems.get(position).getViewType();
    }

    public View inflate(final ViewGroup parent, final int id) {
        return LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
    }

    public void onSaveInstanceState(final Bundle bundle) {
        bundle.putParcelableArrayList(CONTENTS, mItems);
    }
}
