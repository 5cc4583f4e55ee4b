/*
 * Sets a UnityPlayer as the whole content view of the activity and relays to it the key, touch,
 * generic motion, configuration, window focus, pause, resume and destroy events.
 */
package com.bratatia.coeus.mahjongtournament;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player and forwards lifecycle and input events to it.
 */
public class UnityPlayerActivity extends Activity {
	/**
	 * Created only in onCreate; every other override dereferences it without a null check.
	 */
	protected UnityPlayer unityPlayer;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events are injected here; other key actions take the normal
		// dispatch path, which reaches onKeyDown or onKeyUp and so still gets to Unity.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return unityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		unityPlayer.configurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);

		unityPlayer = new UnityPlayer(this);
		setContentView(unityPlayer);
		// Takes focus so key events reach the player view.
		unityPlayer.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// Unity is shut down before the activity's own teardown runs.
		unityPlayer.quit();
		super.onDestroy();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent ev) {
		return unityPlayer.injectEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return unityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return unityPlayer.injectEvent(event);
	}

	// Pause Unity
	@Override
	protected void onPause() {
		super.onPause();
		unityPlayer.pause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return unityPlayer.injectEvent(ev);
	}

	// Resume Unity
	@Override
	protected void onResume() {
		super.onResume();
		unityPlayer.resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		unityPlayer.windowFocusChanged(hasFocus);
	}
}
