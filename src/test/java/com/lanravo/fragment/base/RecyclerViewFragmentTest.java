/*
 * Checks that a RecyclerViewFragment subclass gets back the adapter it showed after its activity
 * is saved and rebuilt. recreate adds the fragment to a set-up activity, gives it the adapter and
 * saves the activity state. It then round-trips that Bundle through a Parcel and sets up a second
 * activity from it, whose fragment manager recreates the fragment under the "list" tag. Both
 * subclasses build an adapter only from a non-null savedInstanceState, so any adapter found
 * afterwards came from the restored Bundle.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.Lanravo;
import com.lanravo.model.Shoutout;
import com.lanravo.model.TicketzPrize;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.ticketz.TicketzAdapter;
import com.lanravo.widget.AdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The list screens rebuild their adapter from the saved state (MatchStreamFragment,
 * ShoutoutsFragment, TicketzHomeFragment...) and none saves it: RecyclerViewFragment does. The
 * state goes through a Parcel, as when the process was killed in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewFragmentTest {

    /**
     * Restores like ShoutoutsFragment: the adapter's Bundle constructor reads the base adapter's key.
     */
    public static class ShoutoutList extends RecyclerViewFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A new RecyclerView is made each time; on first creation no adapter is made here,
            // because recreate sets one afterwards.
            setRecyclerView(new RecyclerView(getActivity()));
            if (savedInstanceState != null) {
                // The adapter's Bundle constructor rebuilds its items from the state saved for the
                // fragment.
                setAdapter(new ShoutoutAdapter(getActivity(), savedInstanceState, null));
            }
            return getRecyclerView();
        }
    }

    /**
     * Restores like TicketzHomeFragment: the adapter saves and reads its own key.
     */
    public static class TicketzList extends RecyclerViewFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setRecyclerView(new RecyclerView(getActivity()));
            if (savedInstanceState != null) {
                setAdapter(new TicketzAdapter(getActivity(), savedInstanceState, null));
            }
            return getRecyclerView();
        }
    }

    @Test
    public void restoresTheShoutoutsItSaved() {
        // An owned shoutout, a divider and one for sale give the three view types once each, in a
        // known order.
        Shoutout owned = Lanravo.GSON.fromJson("{\"id\":\"s1\",\"text\":\"Bring it\",\"owned\":true}", Shoutout.class);
        Shoutout forSale = Lanravo.GSON.fromJson("{\"id\":\"s2\",\"text\":\"Too easy\",\"price\":5,\"owned\":false}", Shoutout.class);
        List<AdapterItem> items = Arrays.<AdapterItem>asList(new ShoutoutItem(owned), new ShoutoutDividerItem(),
                new ShoutoutItem(forSale));

        // The original adapter's activity is built but not set up; only the restored adapter's
        // items are checked.
        ShoutoutList restored = (ShoutoutList) recreate(new ShoutoutList(), new ShoutoutAdapter(
                Robolectric.buildActivity(FragmentActivity.class).get(), items, null));

        RecyclerView.Adapter adapter = restored.getAdapter();
        assertTrue(adapter instanceof ShoutoutAdapter);
        assertEquals(3, adapter.getItemCount());
        assertEquals(ShoutoutAdapter.COLLECTED_SHOUTOUT_ITEM_TYPE, adapter.getItemViewType(0));
        assertEquals(ShoutoutAdapter.DIVIDER, adapter.getItemViewType(1));
        assertEquals(ShoutoutAdapter.UNCOLLECTED_SHOUTOUT_ITEM_TYPE, adapter.getItemViewType(2));
        // The restored list is the one shown.
        assertEquals(adapter, restored.getRecyclerView().getAdapter());
    }

    @Test
    public void restoresAnAdapterSavingUnderItsOwnKey() {
        TicketzPrize[] prizes = Lanravo.GSON.fromJson(
                "[{\"id\":\"p1\",\"title\":\"Mug\"},{\"id\":\"p2\",\"title\":\"Shirt\"}]", TicketzPrize[].class);

        // The Ticketz adapter gets no context; only its two prizes must survive.
        TicketzList restored = (TicketzList) recreate(new TicketzList(), new TicketzAdapter(null, prizes, null));

        assertEquals(2, restored.getAdapter().getItemCount());
    }

    /**
     * Shows the fragment with the adapter, saves the activity's state through a Parcel and builds a
     * new activity from it.
     */
    private static RecyclerViewFragment recreate(RecyclerViewFragment fragment, RecyclerView.Adapter adapter) {
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        first.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "list").commit();
        // A commit runs later by default; executing it now attaches the fragment and creates its
        // view before setAdapter.
        first.get().getSupportFragmentManager().executePendingTransactions();
        fragment.setAdapter(adapter);

        Bundle saved = new Bundle();
        // State is saved before the activity is torn down, as happens before a background process
        // is killed.
        first.saveInstanceState(saved).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds so readBundle starts at the Bundle just written.
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle unparcel the app's own classes.
        Bundle fromParcel = parcel.readBundle(RecyclerViewFragmentTest.class.getClassLoader());
        parcel.recycle();

        // setup(Bundle) hands the state to onCreate, so the fragment and its adapter are rebuilt
        // from it.
        FragmentActivity second = Robolectric.buildActivity(FragmentActivity.class).setup(fromParcel).get();
        return (RecyclerViewFragment) second.getSupportFragmentManager().findFragmentByTag("list");
    }
}
