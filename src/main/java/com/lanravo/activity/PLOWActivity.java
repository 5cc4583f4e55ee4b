/*
 * Hosts the screens that follow a match. onCreate reads the PLOW_TYPE extra and either aborts the
 * match, submits its score through MatchManager, or shows a replay fragment. Results come back as
 * a MatchEvent on the shared bus. matchSubmitted stores that event and then either shows
 * PLOWFragment for its match or, when the match is null, offers a retry dialog that resubmits from
 * the intent extras. showReplays and showPLOW swap fragments for the stored event's match, and
 * that event is saved and restored across instance state. The isRegistered flag pairs each bus
 * registration in onCreate or onStart with the unregistration in onStop.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.PLOWFragment;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Container activity for the PLOW fragments.
 * 
 * Intent extras:
 * 		PLOW_TYPE: SUBMIT_SCORE, CANCEL_MATCH (default), SHOW_REPLAY or SHOW_CUSTOM_REPLAY
 * 		PLOW_MATCH
 * 		SCORE
 * 		PLOW_PLAYERS (used by SHOW_CUSTOM_REPLAY)
 * 		PLOW_START_MATCH
 */
public class PLOWActivity extends PassthroughActivity implements PLOWFragment.onChangeFragmentsListener, WatchReplayFragment.onChangeFragmentsListener {
	public static final String TAG = PLOWActivity.class.getSimpleName();

	public static final String PLOW_TYPE = "plow_type";
	public static final String PLOW_MATCH = "plow_match";
	public static final String PLOW_PLAYERS = "plow_players";
	public static final String PLOW_START_MATCH = "plow_start_match";
	public static final String SCORE = "score";
	
	// TODO: please document what these constants mean
	public static final int SUBMIT_SCORE = 123;
	/**
	 * These are the values for PLOW_TYPE. onCreate handles CANCEL_MATCH, SUBMIT_SCORE, SHOW_REPLAY
	 * and SHOW_CUSTOM_REPLAY; any other value, including CANCEL_TURN and REPORT_TURN, falls to the
	 * default branch and does nothing.
	 */
	public static final int CANCEL_MATCH = 321;
	public static final int CANCEL_TURN = 111;
	public static final int REPORT_TURN = 333;
	public static final int SHOW_CUSTOM_REPLAY = 322;
	public static final int SHOW_REPLAY = 323;

	public MatchManager mManager;
	public FragmentManager mFragMan;
	public User mUser;
	/**
	 * Holds the last MatchEvent from the bus. showReplays and showPLOW read its match, so they
	 * depend on an event having arrived or having been restored.
	 */
	public MatchEvent event;
	
	private boolean isRegistered;

	private void setFragment(Fragment frag) {
		// Each screen is added to the back stack under "plow", which is what makes the fragment
		// count checked in onBackPressed grow.
		mFragMan.beginTransaction().replace(R.id.contents_container, frag).addToBackStack("plow").commit();
	}
	
	public PLOWActivity getSelf(){
		return PLOWActivity.this;
	}

	@Subscribe
	public void matchSubmitted(MatchEvent event) {
		this.event = event;
		if (event.match == null) {
			GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
	            public void onDialogPositiveClick(DialogFragment dialogFragment) {
	            	String s = getIntent().getStringExtra(SCORE);
	        		// A missing SCORE extra becomes -1; for example, with no extra the submit call
	        		// receives BigDecimal -1.
	        		BigDecimal score = new BigDecimal(s != null ? s : "-1");
	        		Match match = getIntent().getParcelableExtra(PLOW_MATCH);

	    			try {
	    				if (null == mManager) {
	    					mManager = new MatchManager(getSelf());
	    				}
	    				SingletonBus.INSTANCE.register(this);
	    				SingletonBus.INSTANCE.setPaused(false);
	    			}
	    			catch(Exception e) {
	    				Timber.d("match manager already registered the PLOWActivity");
	    			}
	    			if(!isFinishing()) {
	    				// If the activity is already closing when the dialog is confirmed, the
	    				// score is not submitted and only a log line is written.
	    				mManager.submit(mUser, match, score);
	    			}
	    			else {
	    				Timber.d("Can't submit match score!!!");
	    			}
	            }
                public void onDialogNegativeClick(DialogFragment dialogFragment) {

                }
			};
            GeneralAlertDialog retryDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.TIMEOUT_ON_SUBMIT_SCORE, listener);
            retryDialog.show(getSupportFragmentManager());
		} else {
			// When the event carries a match, the progress group is hidden and PLOWFragment for
			// that match replaces the container.
			findViewById(R.id.progress_group).setVisibility(View.GONE);
			setFragment(PLOWFragment.newInstance(event.match));
		}
	}

	@Override
	public void onBackPressed() {
		// With a single fragment left, go back home; a replay on top just closes the activity
		if (mFragMan.getFragments().size() == 1) {
			this.finish();
			Intent i = new Intent(this, HomeActivity.class);
			i.putExtra("hide_welcome_screen", true);
			startActivity(i);
		} else if (mFragMan.getFragments().size() > 0 && mFragMan.getFragments().get(mFragMan.getFragments().size() - 1) instanceof WatchReplayFragment) {
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plow);

		ImageView bgImageView = (ImageView) byId(R.id.skz_plow_bg);
		Picasso.with(this).load(R.drawable.bg_app).fit()
				.into(bgImageView);

		mManager = new MatchManager(this);
		mUser = LanravoUserPreferences.instance(this).getUser();
		mFragMan = getSupportFragmentManager();

		// The flag lets onStart skip a second registration right after onCreate has
		// registered.
		SingletonBus.INSTANCE.register(this);
		SingletonBus.INSTANCE.setPaused(false);
		isRegistered = true;

		if (savedInstanceState == null) {
			if (mUser == null)
				this.finish();

			// Without a PLOW_TYPE extra the type defaults to CANCEL_MATCH, so the match is
			// aborted.
			int type = getIntent().getIntExtra(PLOW_TYPE, CANCEL_MATCH);
			String s = getIntent().getStringExtra(SCORE);
			BigDecimal score = new BigDecimal(s != null ? s : "-1");
			Match match = getIntent().getParcelableExtra(PLOW_MATCH);
			ArrayList players = getIntent().getParcelableArrayListExtra(PLOW_PLAYERS);
			Boolean startMatch = getIntent().getBooleanExtra(PLOW_START_MATCH, false);
			switch (type) {
			case CANCEL_MATCH:
				mManager.abort(mUser, match);
				break;
			case SUBMIT_SCORE:
				// When PLOW_START_MATCH is false, an error dialog is shown, yet the score is still
				// submitted on the next line.
				if (!startMatch) {
					GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
			            public void onDialogPositiveClick(DialogFragment dialog) {}
			            public void onDialogNegativeClick(DialogFragment dialog) {}
					};
					GeneralAlertDialog errorDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.START_MATCH_ERROR, listener);
					errorDialog.show(getSupportFragmentManager());
				}
				mManager.submit(mUser, match, score);
				break;
			case SHOW_REPLAY:
				setFragment(WatchReplayFragment.newInstance(match));
				break;
			case SHOW_CUSTOM_REPLAY:
				setFragment(WatchReplayFragment.newInstance(players, match));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mManager = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Pairs with onSaveInstanceState under the key "match", so event, and with it showReplays
		// and showPLOW, survives activity recreation.
		this.event = savedInstanceState.getParcelable("match");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("match", this.event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The flag belongs to this instance, so each activity tracks its own registration.
		if(!isRegistered){
			SingletonBus.INSTANCE.register(this);
			SingletonBus.INSTANCE.setPaused(false);
			isRegistered = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The bus is unregistered and paused only if this instance registered it. Clearing the
		// flag lets onStart register again when the activity returns.
		if(isRegistered){
			SingletonBus.INSTANCE.unregister(this);
			SingletonBus.INSTANCE.setPaused(true);
			isRegistered = false;
		}
	}

	@Override
	public void showReplays() {
		setFragment(WatchReplayFragment.newInstance(event.match));
	}

	@Override
	public void showPLOW() {
		setFragment(PLOWFragment.newInstance(event.match));
	}
}
