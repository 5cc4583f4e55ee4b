package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Shows the signed-in user's shoutout header and the list of shoutouts. A click on a shoutout
 * activates, buys or explains a shortfall, depending on ownership and Z balance.
 */
public class ShoutoutsFragment extends RecyclerViewFragment implements ShoutoutListener {

    private User mUser;
    private UserProfile mProfile;
    private UserApi mUserApi;
    private View mRootView;
    private TextView mTaunt;

    /**
     * Two request flags let the progress modal shown in onActivityCreated close only after both
     * the profile request and the shoutout request have finished, in either order.
     */
    private boolean mRequestingShoutouts;
    private boolean mRequestingProfile;

    /**
     * A new callback is built per request so it holds the activity current at the time of the
     * call. A refresh after a purchase therefore gets its own callback.
     */
    private Callback<Shoutout[]> getShoutoutsCallback() {
        // retrieve activity context
        final FragmentActivity activity = getActivity();

        return new LanravoCallback<Shoutout[]>(activity) {

            @Override
            public void success(Shoutout[] shoutouts) {

                // Cleared before the adapter step so a profile response arriving later sees that
                // shoutouts are done and hides the modal.
                mRequestingShoutouts = false;

                // initialize the total number of collected shoutouts, based on the de-normalized array passed in
                initCollectedShoutouts(shoutouts);

                // initialize normalized view items to be reflected in the recycler view
                List items = new ArrayList();

                // A list of n shoutouts becomes 2n-1 items, with a divider between each pair. For
                // example, 3 shoutouts give S, D, S, D, S. An empty array gives no items.
                for (int i = 0, len = shoutouts.length; i < len; i++) {
                    // add a divider before every item except the first
                    if (i > 0) {
                        items.add(new ShoutoutDividerItem());
                    }
                    items.add(new ShoutoutItem(shoutouts[i]));
                }

                // set a new adapter for the recycler view display
                if (getAdapter() == null) {
                    setAdapter(new ShoutoutAdapter(activity, items, ShoutoutsFragment.this));
                    if (!mRequestingProfile) {
                        hideProgressModal();
                    }
                }
                else {
                    swapAdapter(new ShoutoutAdapter(activity, items, ShoutoutsFragment.this));
                    hideProgressModal();
                }

            }

            @Override
            public void failure(LanravoError error) {
                // Shoutout failure leaves mRequestingShoutouts true, so if the profile fails as
                // well, neither callback hides the modal.
                if (!mRequestingProfile) {
                    hideProgressModal();
                }
            }
        };
    }


    /**
     * Uses a plain retrofit Callback rather than LanravoCallback, so failure is handled here with a
     * generic alert dialog.
     */
    private Callback<UserProfile> mProfileCallback = new Callback<UserProfile>() {
        @Override
        public void success(UserProfile profile, Response response) {

            mRequestingProfile = false;

            // store profile data to make available to shoutout header
            mProfile = profile;
            initProfile();

            // hide the progress modal once the shoutouts request has finished as well
            if (!mRequestingShoutouts) {
                hideProgressModal();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!mRequestingShoutouts) {
                hideProgressModal();
            }
            GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true)
                    .show(getFragmentManager());
        }
    };

    /**
     * Uses the user profile to populate field values in the Shoutout Header Views
     */
    private void initProfile() {
        // Needs mRootView, so this runs only once onCreateView has inflated the layout.
        TextView username = byId(mRootView, R.id.skz_shoutout_username);
        username.setText(mProfile.getUsername());

        // fetch/load the avatar in the image display
        ImageView avatar = byId(mRootView, R.id.skz_shoutout_avatar);
        Picasso.with(getActivity())
                .load(mProfile.getAvatarUrl())
                .into(avatar);

        TextView joined = byId(mRootView, R.id.skz_shoutout_joined);
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy", Locale.getDefault());
        joined.setText(getString(R.string.skz_profile_joined, sdf.format(mProfile.getJoinedDate())));

        // mTaunt is assigned only here, after the profile loads. onShoutoutPurchase and the update
        // callback call setText on it, so they depend on the profile having arrived first.
        mTaunt = byId(mRootView, R.id.skz_shoutout_taunt_text);
        mTaunt.setText(mProfile.getShoutout());
    }

    /**
     * Calculates a total number of owned/collected shoutouts, based on a de-normalized array
     * of all shoutouts
     */
    private void initCollectedShoutouts(Shoutout[] shoutouts) {
        // Counts owned shoutouts only while they lead the array. The count stops at the first
        // unowned entry, so the array must list owned shoutouts first. For example, owned, owned,
        // not owned, owned gives 2 of 4.
        int collected = 0;
        for (Shoutout item : shoutouts) {
            if (!item.isOwned()) {
                break;
            }
            collected++;
        }

        TextView collectedView = byId(mRootView, R.id.skz_shoutout_collected);
        collectedView.setText(getString(R.string.skz_shoutout_collected, collected, shoutouts.length));
    }


    public ShoutoutsFragment() {
        // required empty constructor
    }

    public static ShoutoutsFragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mUser and mUserApi are set in onAttach, which runs before this, so both requests can use
        // them here.
        super.onActivityCreated(savedInstanceState);

        // on create, set the request flags = true
        mRequestingProfile = true;

        // retrieve the shoutout profile header information
        mUserApi.getUserProfile(mUser.getId(), mProfileCallback);

        mRequestingShoutouts = true;
        mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());
        showProgressModal();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUser = LanravoUserPreferences.instance(activity).getUser();
        mUserApi = ApiClient.getInstance(activity).user();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_shoutouts, container, false);

        // initialize the background image view
        ImageView background = byId(mRootView, R.id.skz_shoutouts_bg);
        Picasso.with(getActivity())
                .load(R.drawable.bg_app)
                .fit()
                .into(background);

        // initialize the recycler view from the inflated layout
        setRecyclerView(byId(mRootView, R.id.shoutout_list));

        // set the LayoutManager that this RecyclerView will use
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        getRecyclerView().setLayoutManager(layoutManager);

        // On recreation the adapter is rebuilt from the saved Bundle, so onActivityCreated's
        // shoutout response goes through swapAdapter instead of setAdapter.
        if (savedInstanceState != null) {
            setAdapter(new ShoutoutAdapter(getActivity(), savedInstanceState, this));
        }

        return mRootView;
    }

    @Override
    public void onShoutoutClicked(final Shoutout shoutout) {

        // Each branch needs a network connection. Without one, a dialog offers a retry that calls
        // this method again with the same shoutout.
        if (Device.getNetworkConnectionState(getActivity().getApplicationContext())) {
            if (shoutout.isOwned()) {
                mUserApi.updateUserShoutout(mUser.getId(),
                        shoutout.getId(),
                        Shoutout.createActivateShoutOut(),
                        getUpdateUserShoutoutCallback());
            } else if (shoutout.getPrice().intValue() > mUser.getZBalance()) {
                GeneralAlertDialog.newInstance(getString(R.string.skz_shoutout_not_enough_z),
                        getString(R.string.skz_shoutout_earn_more_z), getString(R.string.skz_sign_in_okay))
                        .show(getFragmentManager(), GeneralAlertDialog.TAG);
            } else {
                ShoutoutPurchaseDialog dialog = ShoutoutPurchaseDialog.newInstance(shoutout);
                // The target fragment lets ShoutoutPurchaseDialog report back through
                // onShoutoutPurchase.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "shoutout_purchase_dialog");
            }
        } else {
            // listener that retries the click after the user confirms the connection problem dialog
            GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    onShoutoutClicked(shoutout);
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                }
            };

            GeneralAlertDialog alert = GeneralAlertDialog.newInstance(
                    getString(R.string.skz_connection_problem),
                    getString(R.string.skz_no_internet_connection)
                    , null);

            // set the listener for this general alert dialog
            GeneralAlertDialog.setListener(listener);

            alert.show(getFragmentManager(), GeneralAlertDialog.TAG);
        }

    }

    @Override
    public void onShoutoutPurchase(Shoutout shoutout){
        // immediately reflect the purchased shoutout's taunt text
        mTaunt.setText(shoutout.getText());

        // refresh the shoutout data, to reflect any change in state and or owned status
        showProgressModal();
        // Only the shoutout list is refreshed here, so the success callback takes the swapAdapter
        // path and hides the modal unconditionally.
        mRequestingShoutouts = true;
        mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());

    }

    private Callback<Shoutout> getUpdateUserShoutoutCallback() {

        return new LanravoCallback<Shoutout>(getActivity()) {

            @Override
            public void success(Shoutout shoutout) {

                // reflect the activated shoutout's taunt text
                mTaunt.setText(shoutout.getText());

            }

            @Override
            public void failure(LanravoError error) {
            }
        };
    }

}
