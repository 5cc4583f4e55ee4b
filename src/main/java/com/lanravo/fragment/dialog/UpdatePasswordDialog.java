/*
 * Collects the current and new password, checks the new one locally and sends both to the user API
 * as a patch. onAttach fetches the preferences and the API client. onCreateView wires the buttons
 * and a filter that blocks spaces in both fields. Confirm shows a progress modal, and the callback
 * from getUpdateUserCallback always dismisses it. On success it also closes this dialog and shows
 * a confirmation alert; on failure it only logs.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import retrofit.Callback;
import retrofit.LanravoError;

public class UpdatePasswordDialog extends OverlayDialogFragment {

    // User API
    private UserApi mUserApi;

    // Password inputs
    private EditText mCurrentPassword;
    /**
     * Both fields get the same space-blocking filter in onCreateView.
     */
    private EditText mUpdatedPassword;

    /**
     * Supplies the id of the stored user whose password is patched; its user must be non-null when
     * confirm is tapped.
     */
    private LanravoUserPreferences mPrefs;

    /**
     * The activity and fragment manager are captured when this is called at confirm time, so the
     * callbacks keep using them even if this fragment detaches first.
     */
    private Callback<User> getUpdateUserCallback() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        return new LanravoCallback<User>(activity) {
            public void onUserUpdated(User user) {
                ProgressModalDialog.dismiss(fragmentManager);
                // Closes the password dialog before the confirmation alert is shown on the same
                // manager.
                dismiss();
                GeneralAlertDialog.newInstance(R.string.skz_updated_password, false, true, false).show(fragmentManager);
            }

            @Override
            public void failure(LanravoError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                // The dialog stays open with the typed passwords, so the user can retry.
                Timber.e(error.getMessage());
            }

            @Override
            public void success(User user) {
                // success only forwards to onUserUpdated.
                onUserUpdated(user);
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPrefs = LanravoUserPreferences.instance(activity);
        // Both fields are set here before any view exists, so the confirm handler can rely on
        // them.
        mUserApi = ApiClient.getInstance(activity).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_update_password, container, false);

        mCurrentPassword = byId(view, R.id.current_password);
        mUpdatedPassword = byId(view, R.id.updated_password);
        Button confirm = byId(view, R.id.update);
        Button cancel = byId(view, R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {

            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void onClick(View v) {

                // Only the new password is validated; the current password is sent as typed, even
                // if empty.
                if (!PasswordValidation.isValid(mUpdatedPassword.getText().toString())) {

                    // PasswordValidation supplies the message id for the failed rule.
                    String errMsg = getString(PasswordValidation.getErrorMessageResourceId());
                    GeneralAlertDialog.newInstance(errMsg, false, true).show(fragmentManager);

                } else {
                    final UserApi.UserPatch patch = new UserApi.UserPatch();
                    patch.password = mUpdatedPassword.getText().toString();
                    patch.old_password = mCurrentPassword.getText().toString();

                    // The progress modal is shown before the request, and both callback paths
                    // dismiss it.
                    ProgressModalDialog.show(fragmentManager);

                    mUserApi.updateUser(mPrefs.getUser().getId(), patch, getUpdateUserCallback());
                }
            }
        });

        // Rejects any input that contains whitespace
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Any space character in the inserted range rejects the whole insertion, e.g.
                // pasting "ab c" inserts nothing.
                boolean keepOriginal = true;

                for (int i = start; i < end; i++) {

                    // Character.isSpaceChar matches Unicode space, line and paragraph separators.
                    if (Character.isSpaceChar(source.charAt(i))) {
                        keepOriginal = false;
                    }
                }

                if (keepOriginal) {
                    // Null tells the framework to keep the source text unchanged; "" replaces it
                    // with nothing.
                    return null;
                } else {
                    return "";
                }
            }
        };

        // setFilters replaces any filters already set on the fields, including ones from the
        // layout.
        mCurrentPassword.setFilters(new InputFilter[]{filter});
        mUpdatedPassword.setFilters(new InputFilter[]{filter});

        return view;
    }
}
