/*
 * Entry screen for the app. When STARTUP_ERRORS is present, onCreate only shows an alert listing
 * the errors, and its OK button exits through GameUtils. Otherwise onCreate creates a
 * MatchManager, registers on the bus, loads preferences and, on a fresh start, runs
 * checkUserState. checkUserState shows WelcomeFragment, or a connection-error dialog whose OK runs
 * the check again. A MatchSummaryEvent with matches adds WelcomeBackFragment and marks those
 * matches as seen; onStop unregisters from the bus, and onRestart registers again only when
 * mManager exists.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;

import com.squareup.otto.Subscribe;
import com.lanravo.R;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.WelcomeBackFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.ArrayList;

/**
 * Fragment container for the welcome screens; reports startup errors instead
 * when any were passed in.
 */

public class WelcomeActivity extends PassthroughActivity implements
		ForgotLoginDialog.ResetPasswordListener {

	public static String STARTUP_ERRORS = "lanravo_startup_errors";
	public static String EMULATOR_ERROR = "lanravo_emulator_error";
	
	public FragmentManager mFragMan;
	public MatchManager mManager;
	public User mUser;
	
	private LanravoUserPreferences mPref;
	private LanravoPreferences globalPref;
	
	private void setFragment(Fragment frag) {
		mFragMan.beginTransaction().replace(R.id.contents_container, frag).addToBackStack("welcome").commit();
	}
	
	public void checkUserState() {
		// WelcomeFragment appears when the user is logged in or no grant is stored. Only a stored
		// grant without a login leads to the retry dialog.
		if (mPref.isLoggedIn() || globalPref.getGrant() == null) {
			setFragment(new WelcomeFragment());
		} else {
			GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
	            public void onDialogPositiveClick(DialogFragment dialog) {
	            	checkUserState();
	            }
	            public void onDialogNegativeClick(DialogFragment dialog) {}
			};
			GeneralAlertDialog errorDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
			
			// The listener and button visibility are set through static setters, called after
			// newInstance and before show.
			GeneralAlertDialog.setListener(listener);
			GeneralAlertDialog.setShowCancelButton(false);
			GeneralAlertDialog.setShowOkButton(true);

			errorDialog.show(getSupportFragmentManager());
		}
	}
	
	/**
	 * @return public MatchManager
	 */
	public MatchManager getManager() {
		return mManager;
	}
	
	@Subscribe
	public void launchWelcomeBack(MatchSummaryEvent event) {
		Timber.d("EVENT = " + event.matches);
		this.mUser = LanravoUserPreferences.instance(this).getUser();
		// A null or empty list only writes a log line, so the current fragment stays in place.
		if (event.matches != null && event.matches.size() != 0) {
			setFragment(WelcomeBackFragment.newInstance(event));
			mManager.markAsSeen(event.matches);
			Timber.d("EVENT LAUNCH SECOND!");
		} else {
			Timber.d("EVENT LAUNCH FIRST!");
		}
	}

	@Override
	public void onBackPressed() {
		GameUtils.exitLanravo(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		ArrayList<String> errors = intent.getStringArrayListExtra(STARTUP_ERRORS);
		if (errors != null && errors.size() > 0) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.skz_integration_menu_alert)
					.setMessage(getString(R.string.skz_integration_menu_failure_dialog) + "\n" +  errors.toString().replace("[", "").replace("]", "").replace(",", "\n"))
					.setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameUtils.exitLanravo(WelcomeActivity.this);
						} 
					});
			dialogBuilder.show();
		} else {
			// mManager is set only on this path, and onRestart uses it to decide whether to
			// register on the bus again.
			mManager = new MatchManager(this);

			SingletonBus.INSTANCE.register(this);
			SingletonBus.INSTANCE.setPaused(false);

			mPref = LanravoUserPreferences.instance(this);
			globalPref = LanravoPreferences.instance(this);
			mUser = mPref.getUser();
			mFragMan = getSupportFragmentManager();

			if (savedInstanceState == null) {
				checkUserState();
			}

		} 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mManager = null;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// On the error path onCreate never registered, so the catch stops onStop from failing if
		// unregistering throws; the exception is printed and ignored.
		try {
			SingletonBus.INSTANCE.unregister(this);
			SingletonBus.INSTANCE.setPaused(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Only the normal startup path registered in onCreate, so only it registers again here.
		if (mManager != null) {
			SingletonBus.INSTANCE.register(this);
			SingletonBus.INSTANCE.setPaused(false);
		}
	}
	
	@Override
	public void resetPasswordRequestSent() {
		GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false).show(getSupportFragmentManager());
	}
}
