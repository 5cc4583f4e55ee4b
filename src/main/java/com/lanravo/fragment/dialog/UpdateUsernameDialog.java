/*
 * Collects a new username and checks it on confirm. The name must be at most 26 characters and
 * non-empty, and the stored user must be allowed to change it. A name that passes goes to the
 * listener set by setUpdateListener, and a progress modal is shown. The dialog sends no request
 * itself; its owner calls killProgress to close the modal once the update ends.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;

public class UpdateUsernameDialog extends OverlayDialogFragment {

    //User Related
    private UserApi mUserApi;

    // Username input
    private EditText mEditText;

    private LanravoUserPreferences mPrefs;
    private UsernameInfoUpdateListener updateListener;


    /**
     * Lets the owner of the listener close the progress modal shown on confirm.
     */
    public void killProgress(){
        ProgressModalDialog.dismiss(getFragmentManager());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_update_username, container, false);

        mEditText = byId(view, R.id.username);
        Button confirm = byId(view, R.id.confirm);
        Button cancel = byId(view, R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, so the length limit wins first and permission is checked
                // before emptiness, e.g. an empty name from a user who may not change it gets the
                // "can change once" message.
                if(mEditText.getText().toString().length() > 26) {
                    placeholderToast(getString(R.string.skz_username_length_exceed_limit));
                } else if (!mPrefs.getUser().getCanUpdateUsername()){
                    placeholderToast(getString(R.string.skz_username_can_change_once));
                } else if (mEditText.getText().toString().length() == 0){
                    placeholderToast(getString(R.string.skz_username_length_null));
                }else{
                    // updateListener must be set before confirm is tapped; there is no null check.
                    updateListener.updateUsername(mEditText.getText().toString());
                    // This dialog stays open behind the modal until the owner dismisses things.
                    ProgressModalDialog.show(getFragmentManager());
                }
            }
        });

        return view;
    }

    /**
     * Must be called before the user can tap confirm.
     */
    public void setUpdateListener(UsernameInfoUpdateListener listener){
        updateListener = listener;
    }
}
