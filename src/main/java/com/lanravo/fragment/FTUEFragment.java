/*
 * Runs the first-run screen. It shows the host app's icon and label, opens a sign-in dialog, and
 * on Start creates and logs in a user through ApiClient while a progress modal is up. A successful
 * login, or a stored grant and user on a first launch, clears the local database and opens
 * PickAvatarFragment with this fragment as its target. onPickComplete then moves on to
 * HomeActivity. A network failure shows a dialog whose positive button runs the same login again
 * with a new callback.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import retrofit.RetrofitError;
import retrofit.LanravoError;

/**
 * Implements PickAvatarListener; onPickComplete is the step that leaves the first-run flow.
 */
public class FTUEFragment extends Fragment implements PickAvatarFragment.PickAvatarListener
{
    /**
     * Supplies the stored user and the first-launch flag; set in onCreate and read when the view
     * is built.
     */
    private LanravoUserPreferences mPref;

    /**
     * Supplies the stored grant checked in onCreateView; set in onCreateView's predecessor,
     * onCreate.
     */
    private LanravoPreferences globalPref;

    Button mSignIn;
    Button mStart;

    /**
     * Builds a new callback for each login attempt and captures the activity and fragment manager,
     * so both handlers can dismiss the progress modal and show dialogs after the fragment's own
     * state has moved on.
     */
    private LanravoCallback mCompletionCallback(final FragmentActivity activity, final FragmentManager fragmentManager)
    {
        return new LanravoCallback(activity)
        {
            @Override
            public void failure(LanravoError lanravoError)
            {
                lanravoError.printStackTrace();
                ProgressModalDialog.dismiss(fragmentManager);
                // Only RetrofitErrors of kind NETWORK get a dialog. Any other failure just prints
                // the trace and dismisses the modal, which leaves the user on this screen.
                if (lanravoError instanceof RetrofitError && ((RetrofitError) lanravoError).getKind() == RetrofitError.Kind.NETWORK)
                {
                    // Show no internet connection warning
                    GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener()
                    {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog)
                        {
                            // Retry the authentication
                            ApiClient.getInstance(activity).createUserAndLogIn(mCompletionCallback(activity, fragmentManager), activity);
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog)
                        {
                            // Nothing to do here
                        }
                    };
                    GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR, listener);
                    GeneralAlertDialog.setShowCancelButton(false);
                    alertDialog.show(activity.getSupportFragmentManager());
                }
            }

            @Override
            public void success(Object o)
            {
                ProgressModalDialog.dismiss(fragmentManager);
                // The login result can arrive after the screen is gone. This check keeps the
                // database clear and the dialog show from running against a null or finishing
                // activity.
                if (activity != null && !activity.isFinishing())
                {
                    // Clear the local database
                    LanravoDBHelper.getInstance(activity).clearDBOnExists();

                    // Prompt the user to pick an avatar
                    PickAvatarFragment pickAvatar = PickAvatarFragment.newInstance(R.layout.fragment_pick_avatar, R.drawable.bg_unlocked, true);
                    pickAvatar.setStartGameOnFinish(true);
                    // Request code 0 registers this fragment as the picker's target; the
                    // first-launch path below sets the picker up the same way.
                    pickAvatar.setTargetFragment(FTUEFragment.this, 0);
                    pickAvatar.show(fragmentManager, "pick avatar");
                }
            }
        }
                ;
    }

    public FTUEFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPref = LanravoUserPreferences.instance(getActivity());
        globalPref = LanravoPreferences.instance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.skz_fragment_ftue_intro, container, false);
        mSignIn = ViewUtils.byId(rootView, R.id.skz_ftue_sign_in_btn);
        mStart = ViewUtils.byId(rootView, R.id.skz_ftue_next);

        // Icon and label are read from the package manager for the running app's own
        // ApplicationInfo, not from a resource.
        Drawable appIcon = getActivity().getPackageManager().getApplicationIcon(getActivity().getApplicationInfo());
        String appName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo()).toString();
        ImageView iconView = ViewUtils.byId(rootView, R.id.ftue_game_logo);
        TextView nameView = ViewUtils.byId(rootView, R.id.ftue_game_name);
        iconView.setImageDrawable(appIcon);
        nameView.setText(appName);

        // Captured once as finals so the click listeners and login callbacks, which run later, all
        // use the same activity and manager.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        mSignIn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SignInFragment signInDialog = new SignInFragment();
                        signInDialog.show(fragmentManager, "sign in");
                    }
                }
        );

        mStart.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Show progress dialog and authenticate user
                        ProgressModalDialog.show(fragmentManager);
                        // The progress modal shown just above is dismissed by the callback on both
                        // success and failure.
                        ApiClient.getInstance(activity).createUserAndLogIn(mCompletionCallback(activity, fragmentManager), activity);
                    }
                }
        );

        // When a grant and a user are already stored and it is still the first launch, login is
        // skipped and the avatar picker opens at once. The check runs every time the view is
        // created, so the picker can open again until isFirstLaunch turns false.
        if (globalPref.getGrant() != null && mPref.getUser() != null && mPref.isFirstLaunch())
        {
            // Clear the local database
            LanravoDBHelper.getInstance(activity).clearDBOnExists();

            // Prompt the user to pick an avatar
            PickAvatarFragment pickAvatar = PickAvatarFragment.newInstance(R.layout.fragment_pick_avatar, R.drawable.bg_unlocked, true);
            pickAvatar.setStartGameOnFinish(true);
            pickAvatar.setTargetFragment(FTUEFragment.this, 0);
            pickAvatar.show(fragmentManager, "pick avatar");
        }

        return rootView;
    }

    @Override
    public void onPickComplete(User user)
    {
        // Inside HomeActivity, navigation stays in that activity. Otherwise HomeActivity is
        // started and the current activity finishes, so Back does not return to this screen.
        if (getActivity() instanceof HomeActivity)
        {
            ((HomeActivity)getActivity()).navigateHome();
        }
        else
        {
            // Proceed to home screen
            startActivity(new Intent(getActivity(), HomeActivity.class));
            getActivity().finish();
        }
    }
}
