/*
 * Help screen with six links: main tutorial, game tutorial, contact, Ticketz tutorial, FAQ and
 * support messages. While its view is built it requests tournament categories and remembers the
 * cheapest tournament of type "Z" so the game tutorial link can show that tournament's tutorial
 * images. Every contact path goes through contactLanravo, which first asks for a missing email,
 * then for verification, and only then opens the contact form. The account and verification
 * dialogs and the FAQ screen retry it through onAccountSaved, onEmailVerified and a refresh
 * listener.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays links and help for the application.
 */
public class HelpFragment extends BaseHomeFragment implements CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {
	/**
	 * Used here as the fragment tag when the game tutorial dialog is shown.
	 */
	public static final String IMAGE_GAME_TAG = "game_image_url";
	private LanravoUserPreferences preference;
	
	/**
	 * Current user, read from the user preferences.
	 */
	private User user;

	/**
	 * Cheapest Z tournament; null until the tournament categories are loaded.
	 */
	private Tournament minCostTournament;

	private LanravoApi lanravoApi;

	@Override
	public String getTitle() {
		return getString(R.string.skz_menu_help);
	}

	/**
	 * After account has been saved, redirect to contact us screen
	 */
	@Override
	public void onAccountSaved() {
		contactLanravo();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Both values are read when the fragment attaches; contactLanravo reads the user again,
		// because the email may change while this screen is open.
		user = LanravoUserPreferences.instance(activity).getUser();
		preference = LanravoUserPreferences.instance(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.fragment_help, container, false);
		// Runs each time the view is created, putting up a progress modal until the categories
		// callback finishes.
		getTournaments();

		/* ImageView Background setup */
		ImageView imgView = byId(rootView, R.id.skz_help_bg);
		Picasso.with(getActivity())
		.load(R.drawable.bg_app)
		.fit()
		.into(imgView);

		// Every id passed here must exist in fragment_help, since setup uses the lookup result
		// without a null check.
		setup(rootView, R.id.help_tutorial);
		setup(rootView, R.id.help_game_tutorial);
		setup(rootView, R.id.help_contact);
		setup(rootView, R.id.help_ticketz_tutorial);
		setup(rootView, R.id.help_faq);
		setup(rootView, R.id.help_support_messages);
		return rootView;
	}

	/**
	 * Retry contacting Lanravo once the email is verified
	 */
	@Override
	public void onEmailVerified() {
		contactLanravo();
	}

	/**
	 * Configure the click listener for a link.
	 * 
	 * @param rootView
	 * @param tutorialId
	 */
	public void setup(final View rootView, final int tutorialId) {

		final View tutorialLink = rootView.findViewById(tutorialId);
		tutorialLink.setOnClickListener(mListener);
	}

	/**
	 * Check if the user has configured and verified an email. If they have, go to the contact us form. If not, direct them to set one up.
	 */
	private void contactLanravo() {
		// Re-read so an email saved or verified through the dialogs is seen on the retry.
		user = LanravoUserPreferences.instance(getActivity()).getUser();
		// A missing email is checked before verification; TextUtils.isEmpty treats null and "" the
		// same.
		if (TextUtils.isEmpty(user.getEmail())) {
			AccountRequiredDialog dialog = new AccountRequiredDialog();
			// This fragment is the target, and it implements the listener interfaces whose
			// callbacks call contactLanravo again.
			dialog.setTargetFragment(this, 0);
			showDialog(dialog);

		} else if (!user.isEmailVerified()) {
			VerifyEmailDialog dialog = new VerifyEmailDialog();
			dialog.setTargetFragment(this, 0);
			showDialog(dialog);
		} else {
			ContactUsFragment contact = ContactUsFragment.newInstance();
			navigateTo(contact);
		}
	}

	/**
	 * Handle clicks on the help links.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
            int id = v.getId();
            if (id == R.id.help_tutorial) {
                // The main tutorial is shown only when hosted by HomeActivity, and the help screen
                // is then popped off the back stack.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).showMainTutorial();
                    getFragmentManager().popBackStack();
                }

            } else if (id == R.id.help_game_tutorial) {
                showGameTutorial();

            } else if (id == R.id.help_contact) {
                contactLanravo();
            } else if (id == R.id.help_faq) {
                showFAQ();
            } else if (id == R.id.help_ticketz_tutorial) {
                showTicketzTutorial();
            } else if (id == R.id.help_support_messages) {
                showSupportMessages();
            }
        }
	};

	/**
	 * Get current tournament and set the minimum cost tournament instance variable
	 */
	private void getTournaments() {
		ProgressModalDialog.show(getFragmentManager());
		lanravoApi = ApiClient.getInstance(getActivity()).api();
		lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
	}

	/**
	 * Get the min cost tournament
	 */
	private Callback<TournamentCategory[]> getTournamentCategoryCallback() {

		final FragmentManager fragmentManager = getFragmentManager();

		return new Callback<TournamentCategory[]>() {
			@Override
			public void success(final TournamentCategory[] tournamentCategories, final Response response) {
				handleCategories(tournamentCategories, response);
			}

			@Override
			public void failure(final RetrofitError retrofitError) {
				// Cleared so the game tutorial link falls back to the not-available dialog.
				minCostTournament = null;
				ProgressModalDialog.dismiss(fragmentManager);
			}

			// For each category of type "Z" (any case), keeps the tournament with the lowest Z
			// fee. Strict < keeps the first of equal fees, so fees 50, 20, 20 pick the first 20.
			// minCost restarts per category, so if several Z categories have tournaments, the
			// cheapest of the last one wins. If no Z category exists, the field is left unchanged.
			private void handleCategories(final TournamentCategory[] tournamentCategories, final Response response) {
				for (TournamentCategory category : tournamentCategories) {
					if (category.getType().equalsIgnoreCase("Z")) {
						int minCost = Integer.MAX_VALUE;
						for (Tournament t : category.getTournaments()) {
							if (t.getZFee() < minCost) {
								minCost = t.getZFee();
								minCostTournament = t;
							}
						}
					}
				}
				ProgressModalDialog.dismiss(fragmentManager);
			}
		};
	}

	/**
	 * Transition to frequently asked questions list
	 */
	private void showFAQ() {
		FAQFragment fragment = new FAQFragment();
		// Lets the FAQ screen's contact action reach the same email checks as the contact link.
		fragment.setContactLanraVoListener(new Refreshable() {
			@Override
			public void refresh() {
				contactLanravo();
			}
		});
		fragment.setTargetFragment(this, 0);
		navigateTo(fragment);
	}

	/**
	 * Show tutorial images for the minimum cost tournament
	 */
	private void showGameTutorial() {
		// Falls back when categories failed, have not arrived yet, or held no Z tournament, and
		// also when the tutorial URL is null or empty.
		if (minCostTournament == null || minCostTournament.getTutorialImageUrl() == null || "".equals(minCostTournament.getTutorialImageUrl())) {
			// Show fragment for tutorial not available
			GeneralAlertDialog notAvailableDialog = GeneralAlertDialog.newInstance(R.string.skz_game_tutorial_not_available, false, true);
			notAvailableDialog.show(getFragmentManager());
		} else {
			// Display images of tutorial for game
			GameTutorialFragment tutorialFragment = new GameTutorialFragment();
			Bundle extras = new Bundle();
			// The URL reaches GameTutorialFragment through its arguments, under that fragment's
			// own key.
			extras.putString(GameTutorialFragment.IMAGE_GAME_TAG, minCostTournament.getTutorialImageUrl());
			tutorialFragment.setArguments(extras);
			tutorialFragment.show(getFragmentManager(), IMAGE_GAME_TAG);
		}
	}

	private void showSupportMessages() {
		SupportMessagesFragment fragment = SupportMessagesFragment.newInstance();
		navigateTo(fragment);
	}
	
	private void showTicketzTutorial(){
		TicketzHomeFragment ticketzHomeFragment = new TicketzHomeFragment();
		navigateTo(ticketzHomeFragment);
		// The first Ticketz tutorial dialog is layered over the Ticketz home screen only when
		// hasSeenTicketz returns true.
		if(preference.hasSeenTicketz()){
			TicketzTutorial1Dialog.show(getFragmentManager());
		}	
	}
}
