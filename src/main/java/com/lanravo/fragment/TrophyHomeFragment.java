/*
 * Lists a user's trophies in a RecyclerView with two tabs: upcoming (not claimed) and completed
 * (claimed). A header shows an earned/total progress bar, and awarded trophies can be claimed.
 * onCreate chooses the user id, and onCreateView binds the header views and tab buttons.
 * onActivityCreated restores trophyItems from saved state or fetches them, then always fetches the
 * profile for the header. trophyItems holds the full shared list; each tab switch or claim update
 * builds a new TrophyAdapter from a filtered copy of it.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.LanravoError;

public class TrophyHomeFragment extends RecyclerViewFragment implements TrophyAdapter.OnTrophyClickListener,
    TrophyClaimListener, TrophyTutorialListener, BackStackMonitor {

    /**
     * Saved-state keys. USER_ID is also the argument key that onCreate checks.
     */
    private static final String TROPHIES = ".userTrophies";
    private static final String USER_ID = ".userID";

    private FontButton completedBtn;
    private User user;
    private String userId;
    private LanravoUserPreferences prefs;
    private TrophyAdapter trophiesItemAdapter;
    /**
     * Full trophy list; it stays null until it is loaded or restored, which is why tab clicks
     * check for null.
     */
    private Trophy[] trophyItems;
    private UserProfile userProfile;
    private ProgressBar trophiesProgress;
    private FontTextView progressLbl;
    private FontButton upcomingBtn;

    /**
     * Keeps the original order and compares the state to "CLAIMED" case-insensitively. With
     * claimed false, every other state, including AWARDED, is kept. For example, [AWARDED,
     * CLAIMED, LOCKED] filtered with false gives [AWARDED, LOCKED].
     */
    private void filterTrophiesCollectionByClaimState(boolean claimed) {
        final List<Trophy> filteredTrophies = new ArrayList<>();
        for (final Trophy trophy : trophyItems) {
            final boolean trophyClaimed = trophy.getState().equalsIgnoreCase("CLAIMED");
            if (claimed == trophyClaimed) {
                filteredTrophies.add(trophy);
            }
        }

        final Trophy[] filteredTrophyArray = new Trophy[filteredTrophies.size()];
        filteredTrophies.toArray(filteredTrophyArray);
        trophiesItemAdapter = new TrophyAdapter(getActivity(), filteredTrophyArray, this);

        if (trophiesItemAdapter != null) {
            setAdapter(trophiesItemAdapter);
        }
    }

    /**
     * Failure is ignored, so the header keeps whatever it showed before. A successful load stores
     * the profile and redraws the header.
     */
    private void getUserProfile() {
        ApiClient.getInstance(getActivity()).user().getUserProfile(userId,
            new LanravoCallback(getActivity()) {
                public void onProfileLoaded(UserProfile userProfile) {
                    TrophyHomeFragment.this.userProfile = userProfile;
                    updateHeader();
                }

                @Override
                public void failure(LanravoError error) {
                }

                @Override
                public void success(Object data) {
                    onProfileLoaded((UserProfile) data);
                }
            });
    }

    /**
     * Returns true at the first AWARDED trophy. An empty list returns false.
     */
    private boolean hasAvailableTrophiesCollection() {
        boolean hasAwardedTrophies = false;
        for (final Trophy trophy : trophyItems) {
            if (trophy.getState().equalsIgnoreCase("AWARDED")) {
                hasAwardedTrophies = true;
                break;
            }
        }
        return hasAwardedTrophies;
    }

    /**
     * Each AWARDED trophy is inserted at index 0, so awarded trophies end up at the front in
     * reverse of their incoming order, and the rest keep their order. For example, [A1, U, A2]
     * becomes [A2, A1, U].
     */
    private Trophy[] moveAwardedTrophiesTop(Trophy[] incoming) {
        List<Trophy> filteredTrophies = new ArrayList<>();
        for (final Trophy trophy : incoming) {
            if (trophy.getState().equalsIgnoreCase("AWARDED")) {
                filteredTrophies.add(0, trophy);
            } else {
                filteredTrophies.add(trophy);
            }
        }

        Trophy[] filteredTrophyArray = new Trophy[filteredTrophies.size()];
        filteredTrophies.toArray(filteredTrophyArray);
        return filteredTrophyArray;
    }

    /**
     * Replaces every entry whose id matches, case-insensitively, and keeps the length and order.
     * The adapter is not rebuilt here; the caller does that.
     */
    private void updateClaimedTrophy(final Trophy updatedTrophy) {
        final List<Trophy> claimedTrophies = new ArrayList<>();
        for (final Trophy trophy : trophyItems) {
            final boolean isClaimedTrophy = trophy.getId().equalsIgnoreCase(updatedTrophy.getId());
            if (isClaimedTrophy) {
                claimedTrophies.add(updatedTrophy);
            } else {
                claimedTrophies.add(trophy);
            }
        }

        trophyItems = new Trophy[claimedTrophies.size()];
        claimedTrophies.toArray(trophyItems);
    }

    /**
     * Requires userProfile and the header views to be set. For example, 3 earned of 8 gives 37.5,
     * which truncates to 37. A total of 0 gives NaN (cast to 0) or Infinity, which ProgressBar
     * clamps to its maximum.
     */
    private void updateHeader() {

        int earned = userProfile.getTrophiesEarned();
        int total = userProfile.getTrophiesTotal();

        trophiesProgress.setProgress((int) ((float) earned / (float) total * 100F));
        progressLbl.setText(earned + "/" + total);
    }

    @Override
    public String getTitle() {
        return "TROPHY";
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.skz_trophies_title);

        // On restore the trophies and user id come from the saved state, and the adapter rebuilds
        // itself from the same bundle instead of refetching. With nothing saved, they are fetched.
        if (savedInstanceState != null && savedInstanceState.containsKey(TROPHIES)) {
            Parcelable[] savedTrophies = savedInstanceState.getParcelableArray(TROPHIES);
            // getParcelableArray returns Parcelable[], so copying into a Trophy[] is needed; a
            // plain cast would fail.
            trophyItems = Arrays.copyOf(savedTrophies, savedTrophies.length, Trophy[].class);
            userId = savedInstanceState.getString(USER_ID);
            setAdapter(new TrophyAdapter(getActivity(), savedInstanceState, this));
        } else {

            // The manager and activity are captured before the asynchronous call so the callback
            // can show the tutorial.
            final FragmentManager manager = getFragmentManager();
            final FragmentActivity activity = getActivity();

            ApiClient.getInstance(activity).user().getTrophies(userId,
                new LanravoCallback<Trophy[]>(activity) {
                    public void onTrophiesLoaded(Trophy[] trophies) {
                        // Ignores responses that arrive after the fragment is detached.
                        if (!isAdded()) { return; }
                        // Awarded trophies are moved to the front before the upcoming tab is
                        // built; onTrophyTutorialClicked relies on this order.
                        trophyItems = moveAwardedTrophiesTop(trophies);
                        filterTrophiesCollectionByClaimState(false);

                        // The tutorial appears only if the stored preferences say the trophies
                        // have not been seen and at least one trophy is awarded. Setting the
                        // target fragment gives the dialog a reference back to this fragment.
                        if (!prefs.hasSeenTrophies() && hasAvailableTrophiesCollection()) {
                            TrophyTutorialDialog tutorial = TrophyTutorialDialog.newInstance();
                            tutorial.setTargetFragment(TrophyHomeFragment.this, 0);
                            tutorial.show(manager, "tutorial");
                        }
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }

                    @Override
                    public void success(Trophy[] data) {
                        onTrophiesLoaded(data);
                    }
                });
        }

        // The profile is fetched on both the restore path and the fetch path.
        getUserProfile();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false so this fragment never consumes the back press.
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = LanravoUserPreferences.instance(getActivity());

        // A user id in the arguments takes precedence. Otherwise the stored user is loaded and its
        // id is used.
        if (getArguments() != null && getArguments().containsKey(USER_ID)) {
            userId = getArguments().getString(USER_ID);
        } else {
            user = prefs.getUser();
            userId = user.getId();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.skz_fragment_trophy_home, container, false);
        ImageView bg = (ImageView) byId(view, R.id.skz_trophy_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit()
            .into(bg);

        trophiesProgress = (ProgressBar) byId(view, R.id.skz_trophy_progressbar);
        progressLbl = (FontTextView) byId(view, R.id.skz_trophy_progress_lbl);
        setRecyclerView(byId(view, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        // Tab clicks are ignored until trophies are loaded. The selected state marks the active
        // tab.
        upcomingBtn = (FontButton) byIdWithClick(view, R.id.skz_trophy_upcoming_btn, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (trophyItems != null) {
                    completedBtn.setSelected(false);
                    upcomingBtn.setSelected(true);
                    filterTrophiesCollectionByClaimState(false);
                }
            }
        });
        // Upcoming starts selected, which matches the unclaimed filter applied after loading.
        upcomingBtn.setSelected(true);

        completedBtn = (FontButton) byIdWithClick(view, R.id.skz_trophy_completed_btn, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (trophyItems != null) {
                    completedBtn.setSelected(true);
                    upcomingBtn.setSelected(false);
                    filterTrophiesCollectionByClaimState(true);
                }
            }
        });
        completedBtn.setSelected(false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the trophies load, so a restore then fetches them again.
        if (trophyItems != null) {
            outState.putParcelableArray(TROPHIES, trophyItems);
            outState.putString(USER_ID, userId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTrophyClaim(Trophy trophy) {

        // Claims only when the list belongs to the stored user and the trophy is AWARDED;
        // otherwise the call does nothing.
        final boolean isUserTrophy = userId.equalsIgnoreCase(prefs.getUser().getId());
        final boolean isTrophyClaimable = trophy.getState().equalsIgnoreCase("AWARDED");
        if (isUserTrophy && isTrophyClaimable) {
            final UserApi userApi = ApiClient.getInstance(getActivity()).user();
            // The request body comes from Trophy.createClaimTrophy(), not from the clicked trophy.
            final Trophy trophyClaimRequest = Trophy.createClaimTrophy();
            final FragmentActivity activity = getActivity();
            final FragmentManager fragmentManager = getFragmentManager();

            userApi.claimTrophy(userId, trophy.getId(), trophyClaimRequest,
                new LanravoCallback(activity) {
                    public void onClaimSucceeded(Trophy claimedTrophy) {
                        // After a claim, the profile is refetched so the header counts update.
                        // Then the claimed dialog is shown with this fragment as its target.
                        ProgressModalDialog.dismiss(fragmentManager);

                        TrophyHomeFragment.this.getUserProfile();
                        claimedTrophy.getState();
                        TrophyClaimedDialog claimAcceptedDialog = TrophyClaimedDialog
                            .newInstance(claimedTrophy);
                        claimAcceptedDialog.setTargetFragment(TrophyHomeFragment.this, 0);
                        claimAcceptedDialog.show(fragmentManager, "claimed");
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }

                    @Override
                    public void success(Object data) {
                        onClaimSucceeded((Trophy) data);
                    }
                });
        }
    }

    @Override
    public void onTrophyClaimClicked(final Trophy updatedTrophy) {
        // Swaps the updated trophy into the full list and rebuilds the upcoming view. The tab
        // buttons' selected state is left unchanged.
        updateClaimedTrophy(updatedTrophy);
        filterTrophiesCollectionByClaimState(false);
    }

    @Override
    public void onTrophyTutorialClicked() {
        // Only the first item is checked, because moveAwardedTrophiesTop puts awarded trophies
        // first. onTrophyClaim checks ownership and state again.
        if (trophyItems.length > 0) {
            if (trophyItems[0].getState().equalsIgnoreCase("AWARDED")) {
                onTrophyClaim(trophyItems[0]);
            }
        }
    }

}
