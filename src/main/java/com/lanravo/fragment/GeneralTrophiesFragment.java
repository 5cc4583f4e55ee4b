/*
 * Shows another user's earned trophies under a header with that user's avatar, name and trophy
 * progress. On a fresh start it requests the other user's trophies and keeps only the claimed
 * ones, recording their ids. It then requests the logged-in user's trophies and collects, for each
 * one both users have claimed, its position in the other user's earned list. Those two arrays feed
 * TrophyAdapter. The profile header loads on its own through checkUserProfile, and a failed trophy
 * request offers a retry dialog that reruns that request and the profile check.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GeneralTrophiesFragment extends RecyclerViewFragment{
	/**
	 * Key for the other user's id, used both in the creation arguments and in the saved instance
	 * state.
	 */
	public static final String USER_ID = ".userID";
	/**
	 * Saved-state keys for the filtered trophy array and its index array, which
	 * onSaveInstanceState writes together.
	 */
	private String MY_TROPHIES = "mytrophies";
	private String INDEX_OF_OTHER_TROPHIES = "othertrophies";
	private FontTextView progressLbl;
	private UserApi mUserApi;
	/**
	 * The other user's claimed trophies, in the order the server returned them.
	 */
	private Trophy[] mOtherUserTrophies;
	/**
	 * Positions in mOtherUserEarnedTrophyIds of trophies the logged-in user has also claimed;
	 * these are built in the same order as mOtherUserTrophies.
	 */
	private int[] mIndexOfOtherTrophies;
	private String mOtherUserId;
	private ImageView mAvatar;
	private AutoResizeTextView mUserName;
	private ProgressBar trophiesProgress;
	private UserProfile mUserProfile;
	private User user;
	private ArrayList<String> mOtherUserEarnedTrophyIds;
	
	/**
	 * Requests the other user's profile only while none is cached; success stores it and fills the
	 * header, and failure only logs, so the header stays empty until a retry calls this again.
	 */
	private void checkUserProfile() {
		if(mUserProfile==null){
			//Load profile for other user
			ApiClient.getInstance(getActivity()).user().getUserProfile(mOtherUserId, new Callback<UserProfile>() {
				
				// Captured when the request starts so the callback can tell whether the fragment
				// is still attached to an activity.
				final FragmentActivity activity =  getActivity();
				
				@Override		    
			    public void success(UserProfile userProfile, Response response) {		    	
			    	//Validate Parent Activity
			    	handleProfile( userProfile, response); 
			    	
			    }		    	
						     
			    @Override		     
			    public void failure(RetrofitError retrofitError) {		    	
			    	Timber.d("Error in getting profile for trophy-home of other user.");	    	
			     
			    }		    	
						     
			    private void handleProfile( UserProfile profile, Response response) {		    	
			    	// Views are touched only while the fragment is still added, so a late response
			    	// after leaving the screen is dropped.
			    	if (activity != null && isAdded()) {		    	
			    		mUserProfile=profile;
			    		updateHeader();
					
			    	}		    	
			    }		    	
			});
		}
	}

	/**
	 * Returns the claimed trophies in input order and, as a side effect, appends each kept id to
	 * mOtherUserEarnedTrophyIds; e.g. [A unclaimed, B claimed, C claimed] returns [B, C] and the
	 * id list gains B at 0 and C at 1.
	 */
	private Trophy[] filterEarnedTrophies(Trophy[] trophies) {
		List<Trophy> earnedTrophies = new ArrayList<Trophy>();
		for(Trophy trophy: trophies){
			if(trophy.isClaimed()){
				earnedTrophies.add(trophy);
				mOtherUserEarnedTrophyIds.add(trophy.getId());
			}
		}
		Trophy[] earnedArray = new Trophy[ earnedTrophies.size() ];
		return earnedTrophies.toArray(earnedArray);
	}
	
	/**
	 * Must run after filterEarnedTrophies has filled the id list. Example: with earned ids [B, C]
	 * and the logged-in user holding claimed C and D, C gives index 1 and D is skipped as -1, so
	 * the result is [1], in the logged-in user's trophy order.
	 */
	private void filterIndexOfEarned(Trophy[] myTrophies) {
		List<Trophy> myListOfTrophies = Arrays.asList(myTrophies);		
		List<Integer> indexesOfEarned = new ArrayList<Integer>();
		int index;
		for(Trophy trophy:myListOfTrophies){
			if(trophy.isClaimed()){
				index=mOtherUserEarnedTrophyIds.indexOf(trophy.getId());
				if(index!=-1)
				indexesOfEarned.add(index);
			}			
		}
		// Unboxed into an int[] because both TrophyAdapter and Bundle.putIntArray take a primitive
		// array.
		int[] intArray = new int[indexesOfEarned.size()];	    
		for(int i = 0; i < intArray.length; i++)
		{
		   intArray[i] = indexesOfEarned.get(i);
		}
		mIndexOfOtherTrophies= intArray;
	}

	/**
	 * First step of the load chain; the progress modal shown here stays up through the second
	 * request and is closed by handleMyTrophies or by a failure path.
	 */
	private void getTrophies() {
		ProgressModalDialog.show(getFragmentManager());
		mUserApi.getTrophies(mOtherUserId, new Callback<Trophy[]>() {
			
			final FragmentActivity activity =  getActivity();
			// Captured up front so the modal can still be dismissed from the callback after the
			// fragment detaches.
			final FragmentManager fragmentManager = getFragmentManager();

			@Override
			public void success(Trophy[] trophies, Response response) {
				// Validate Parent Activity
				handleTrophies(trophies, response);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// Validate Parent Activity
				ProgressModalDialog.dismiss(fragmentManager);
				if (activity != null && isAdded()) {
					GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							dialog.dismiss();
							// Try again if user presses Try Again
							getTrophies();
							// The profile is requested again too, since it may have failed for the
							// same connection problem.
							checkUserProfile();
						}

						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {
						}
					};

					GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(retrofitError, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
					// The listener is registered through a static setter on GeneralAlertDialog,
					// not on the dialog instance.
					GeneralAlertDialog.setListener(listener);
					dialog.show(fragmentManager);
				}
			}

			private void handleTrophies(Trophy[] trophies, Response response) {
				// Validate Parent Activity
				if (activity != null && isAdded()) {
					// The modal is left open on purpose here; the chained request for the
					// logged-in user's trophies closes it.
					mOtherUserTrophies = filterEarnedTrophies(trophies);					
					updateMyTrophies(activity);
				} else {
					// When detached, the chain stops here, so the modal must be closed now.
					ProgressModalDialog.dismiss(fragmentManager);
				}
			}
		});
	}
	
	/**
	 * Needs mUserProfile set and the views created. For 3 earned of 12, 3/12 = 0.25 × 100 gives
	 * progress 25; 0 of 0 gives NaN, which the int cast turns into 0.
	 */
	private void updateHeader() {
		int trophiesEarned = mUserProfile.getTrophiesEarned();
		int trophiesTotal = mUserProfile.getTrophiesTotal();

		Picasso.with(getActivity())
		.load(mUserProfile.getAvatarUrl())
		.fit()
		.into(mAvatar);

		mUserName.setText(mUserProfile.getUsername());

		trophiesProgress.setProgress((int) (((float) trophiesEarned / (float) trophiesTotal) * 100.0f));
		progressLbl.setText(String.format(getString(R.string.skz_progressbar_format), trophiesEarned, trophiesTotal));
	}
	
	/**
	 * Second step of the chain, for the logged-in user read in onCreate; the activity passed in is
	 * the one captured by getTrophies, so both guards check the same host.
	 */
	private void updateMyTrophies(final FragmentActivity activity){
		mUserApi.getTrophies(user.getId(), new Callback<Trophy[]>() {
			
			final FragmentManager fragmentManager = getFragmentManager();

			@Override
			public void success(Trophy[] trophies, Response response) {
				// Validate Parent Activity
				handleMyTrophies(trophies, response);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// Validate Parent Activity
				ProgressModalDialog.dismiss(fragmentManager);
				if (activity != null && isAdded()) {
					GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							dialog.dismiss();
							// Try again if user presses Try Again
							updateMyTrophies(activity);
							checkUserProfile();
						}

						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {
						}
					};

					GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(retrofitError, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
					GeneralAlertDialog.setListener(listener);
					dialog.show(fragmentManager);
				}
			}

			private void handleMyTrophies(Trophy[] trophies, Response response) {
				// Validate Parent Activity
				ProgressModalDialog.dismiss(fragmentManager);
				if (activity != null && isAdded()) {
					// Recomputes the shared indexes and then builds the adapter from both arrays.
					filterIndexOfEarned(trophies);
					setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
				}
			}
		});
		
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.skz_trophies_title);
       
        // Created fresh before any request so filterEarnedTrophies appends to an empty list.
        mOtherUserEarnedTrophyIds = new ArrayList<String>();
        //Activity created, make sure adapter data is loaded
        if (savedInstanceState != null && savedInstanceState.containsKey(MY_TROPHIES)) {
        	Parcelable[] savedTrophies = savedInstanceState.getParcelableArray(MY_TROPHIES);
        	// getParcelableArray returns Parcelable[]; copying into a Trophy[].class array gives
        	// the element type the adapter needs, where a direct cast would fail at runtime.
        	mOtherUserTrophies = Arrays.copyOf(savedTrophies, savedTrophies.length, Trophy[].class);
        	mIndexOfOtherTrophies = savedInstanceState.getIntArray(INDEX_OF_OTHER_TROPHIES);
        	mOtherUserId = savedInstanceState.getString(USER_ID);
        	// Restoring from saved state skips both trophy requests and the progress modal.
        	setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
        } else {
        	getTrophies();
        }
        // Runs in both branches because the profile is not part of the saved state.
        checkUserProfile();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 //Make sure requested User's id is passed in the init Bundle
        if(getArguments()!=null && getArguments().containsKey(USER_ID)){
        	// The logged-in user is only read when the id argument exists; without it both ids
        	// stay unset.
        	mOtherUserId=getArguments().getString(USER_ID);
        	//Also make sure logged in user's info is available
        	user = LanravoUserPreferences.instance(getActivity()).getUser();        	
        } else{
        	Timber.d("Existing USER_ID must be guaranteed!");
        }
        mUserApi = ApiClient.getInstance(getActivity()).user();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(USER_ID, mOtherUserId);
		// Both arrays are saved together or not at all, so a restore either has the full adapter
		// data or falls back to the requests.
		if (mOtherUserTrophies != null && mIndexOfOtherTrophies != null) {
			outState.putParcelableArray(MY_TROPHIES, mOtherUserTrophies);
			outState.putIntArray(INDEX_OF_OTHER_TROPHIES, mIndexOfOtherTrophies);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.skz_fragment_trophies_for_other_user, container, false);
		ImageView imgView = byId(rootView, R.id.skz_trophy_bg);
		Picasso.with(getActivity())
		.load(R.drawable.bg_app)
		.fit()
		.into(imgView);
		trophiesProgress = byId(rootView, R.id.skz_trophy_progressbar);
		progressLbl = byId(rootView, R.id.skz_trophy_progress_lbl);
		mAvatar = byId(rootView, R.id.skz_trophies_other_user_avatar);
		mUserName = byId(rootView, R.id.skz_trophies_other_user_name);
		// Sets the smallest size the auto-resizing name label may shrink to.
		mUserName.setMinTextSize(80.f);
		RecyclerView recyclerView = byId(rootView, R.id.skz_trophy_recyclerview);
		// The RecyclerView is handed to the base class first, and its layout manager is then set
		// through getRecyclerView.
		setRecyclerView(recyclerView);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		getRecyclerView().setLayoutManager(mLayoutManager);
		return rootView;
	}
}
