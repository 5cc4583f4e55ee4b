/*
 * Shows a blocking alert built from the rooted-device title, message and OK strings, with the
 * cancel button hidden, and finishes the activity when OK is pressed. The cancel button and the
 * listener are set through static GeneralAlertDialog setters, called after newInstance and before
 * show.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

public class RootedDeviceDetected extends ActionBarActivity{
	
	public Activity getSelf(){
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		GeneralAlertDialog alert = GeneralAlertDialog.newInstance(R.string.skz_block_root_device_title, R.string.skz_block_root_device_message, R.string.skz_ok);
		GeneralAlertDialog.setShowCancelButton(false);
		GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
			public void onDialogPositiveClick(DialogFragment dialog) {
				getSelf().finish();
			}

			public void onDialogNegativeClick(DialogFragment dialog) {}
		});
		alert.show(getSupportFragmentManager());
	
	}
}
