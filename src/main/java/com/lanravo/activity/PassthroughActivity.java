/*
 * Base for activities that treat navigateTo as a no-op and route every startActivity through
 * startActivityForResult, merging in this activity's own extras. When the child returns, its
 * result code and data are relayed to this activity's caller, and the activity finishes whenever
 * AdProviderMoPub.readyToDisplayAds is false.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.advertisement.interstitial.AdProviderMoPub;
import timber.log.Timber;

public abstract class PassthroughActivity extends LanravoActivity {

	@Override
	public void navigateTo(Fragment frag) {
		Timber.d("navigateTo(%s) -> NULL OP", frag.getClass().getSimpleName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Lanravo.START_LANRAVO_CODE:
				Timber.d("START_LANRAVO_CODE result: %s", resultCode);
				setResult(resultCode, data);
				if(!AdProviderMoPub.readyToDisplayAds){
					AdProviderMoPub.readyToDisplayAds = false;
					finish();
				}
		}
	}

	/**
	 * Starts the activity for a result, carrying over this activity's extras.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.putExtras(getIntent());// add in any passed extras
		startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
	}
}
