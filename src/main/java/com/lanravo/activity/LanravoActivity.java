/*
 * Base for the app's activities. onCreate installs the shared lanravo_activity layout, loads user
 * preferences into mPrefs, applies the global orientation preference, and registers a lifecycle
 * monitor on the Application; onDestroy unregisters that monitor. Subclasses must supply
 * navigateTo, and they can query didApplicationComeToForeground once onCreate has run. onKeyUp
 * feeds every released key into a fixed-length sequence and swaps the debug menu into
 * contents_container when the sequence matches. The remaining methods forward to ViewUtils and
 * ProgressModalDialog, passing this activity or its support fragment manager.
 */
package com.lanravo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.lanravo.R;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.KeySequence;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

/**
 * Base activity holding convenience helpers shared by the Lanravo activities.
 */
public abstract class LanravoActivity extends AppCompatActivity {
	public LanravoUserPreferences mPrefs;
	private ApplicationBackgroundMonitor backgroundMonitor;
	private KeySequence lastKeySequence;
	
	public LanravoActivity(){
		// The length 8 equals the number of key codes in the debug-menu sequence that onKeyUp
		// compares against.
		lastKeySequence = new KeySequence(8);
	}

	/**
	 * Called by nested Fragments to ask the Activity to navigate to the given Fragment.
	 */
	public abstract void navigateTo(Fragment frag);

	public <T extends View> T byId(int viewId) {
		return ViewUtils.byId(this, viewId);
	}

	public <T extends View> T byId(View target, int viewId) {
		return ViewUtils.byId(target, viewId);
	}
	
	protected boolean didApplicationComeToForeground() {
		// backgroundMonitor is assigned only in onCreate, so this must not be called before
		// onCreate has run.
		return backgroundMonitor.didApplicationReturnToForeground();
	}

	/**
	 * convenience wrapper
	 */
	public void hideProgressModal() {
		ProgressModalDialog.dismiss(getSupportFragmentManager());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanravo_activity);
		mPrefs = LanravoUserPreferences.instance(this);

		LanravoPreferences globalPrefs = LanravoPreferences.instance(this);
		globalPrefs.applyOrientation(this);

		backgroundMonitor = new ApplicationBackgroundMonitor();
		// The monitor is registered on the Application, so it receives lifecycle callbacks for
		// every activity, not only this one; onDestroy removes it again.
		getApplication().registerActivityLifecycleCallbacks(backgroundMonitor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplication().unregisterActivityLifecycleCallbacks(backgroundMonitor);
	}
	
	
	/**
	 * See {@link android.app.Activity#onKeyUp(int, KeyEvent)}
	 * 
	 * Shows the DebugMenuFragment once the volume keys are released in the
	 * sequence up, up, down, down, up, down, up, down.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		lastKeySequence.addKeyPress(keyCode);
		Integer[] debugMenuSequence = new Integer[]{KeyEvent.KEYCODE_VOLUME_UP, 
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN};
		
		// The debug menu opens only when the recorded presses equal this eight-code array. The
		// fragment then replaces contents_container and goes on the back stack under "item", so
		// Back returns to the previous screen.
		if(lastKeySequence.equals(debugMenuSequence)){
			DebugMenuFragment debugFragment = new DebugMenuFragment();
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().replace(R.id.contents_container, debugFragment, "item").addToBackStack("item").commit();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * convenience wrapper
	 */
	public void placeholderToast(String copy) {
		ViewUtils.placeholderToast(this, copy);
	}
	
	/**
	 * @return the mPrefs
	 */
	public LanravoUserPreferences prefs() {
		return mPrefs;
	}

	/**
	 * convenience wrapper
	 */
	public void showProgressModal() {
		ProgressModalDialog.show(getSupportFragmentManager());
	}
}
