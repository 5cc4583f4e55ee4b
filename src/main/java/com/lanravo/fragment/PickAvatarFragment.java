/*
 * Edits the user's avatar and username, full screen or as a dialog depending on the arguments from
 * newInstance. A picked image is resized by Picasso into a field-held Target and kept as a bitmap
 * until Next is tapped. Next starts a chain: upload the avatar if one was picked, then patch a
 * changed username, then, when setStartGameOnFinish was set, find the cheapest "Z" tournament and
 * join it, otherwise finish. Each successful user request replaces mUser and the stored copy. A
 * progress modal is shown around the requests, and each step's callback starts the next step or
 * calls completeFlow.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Fragment that lets the user pick an avatar and update their username. It is used in two ways:
 * 1) As a full screen fragment
 * 2) As a modal dialog overlay
 */
public class PickAvatarFragment extends OverlayDialogFragment {

    /**
     * Request code for the image chooser; onActivityResult ignores results with any other code.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Argument keys written only by newInstance and read in onActivityCreated and onCreateView, so
     * instances must be created through newInstance or getArguments() has nothing to read.
     */
    private static final String ARG_BG_ID = ".backgroundID";
    private static final String ARG_LAYOUT_ID = ".layoutID";
    private static final String ARG_FULLSCREEN = ".fullscreen";

    /**
     * The cheapest "Z" tournament found by the last category lookup; joinMatch starts a match with
     * it.
     */
    private Tournament minCostTournament;

    /**
     * Listener called after a pick event finishes
     */
    public interface PickAvatarListener {
        void onPickComplete(User user);
    }

    /**
     * Factory method to create new fragment instances with proper arguments
     *
     * @param layoutId     Layout resource to display
     * @param backgroundId Background image resource
     * @param fullscreen   TRUE for fullscreen, FALSE for dialog
     * @return PickAvatarFragment instance
     */
    public static PickAvatarFragment newInstance(int layoutId, int backgroundId, boolean fullscreen) {
        PickAvatarFragment fragment = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putInt(ARG_BG_ID, backgroundId);
        args.putBoolean(ARG_FULLSCREEN, fullscreen);
        fragment.setArguments(args);
        return fragment;
    }

    private LanravoUserPreferences mPrefs;
    private User mUser;
    private UserApi mUserApi;
    private LanravoApi lanravoApi;

    private ImageView mAvatar;
    private EditText mUsername;
    private Bitmap mBitmap;

    /**
     * A random id made once per fragment instance.
     */
    private String requestTransactionId = UUID.randomUUID().toString();

    private PickAvatarListener mListener;
    /**
     * Set through setStartGameOnFinish before Next is tapped. When true, the chain ends by looking
     * up tournaments instead of calling completeFlow.
     */
    private boolean mStartGameOnFinish = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Full screen mode goes through setFullscreen; in dialog mode only the host activity's
        // title changes.
        if (getArguments().getBoolean(ARG_FULLSCREEN)) {
            setFullscreen(true);
        } else {
            getActivity().setTitle(R.string.skz_profile_edit_title);
            Timber.d("Title: %s", getActivity().getTitle());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on an OK result for SELECT_PICTURE with non-null data; a cancelled pick leaves
        // the current avatar and mBitmap unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                if (null != data) {
                    // THIS IS THE IMAGE'S URI
                    Uri selectedImageUri = data.getData();
                    // resize to 640x640
                    int size = 640;
                    // The result goes into mAvatarTarget, a field, so it stays strongly reachable;
                    // Picasso keeps only a weak reference to targets. Resizing to 640 by 640 with
                    // centerCrop fills the square and trims the longer side.
                    Picasso.with(getActivity())
                            .load(selectedImageUri)
                            .resize(size, size)
                            .centerCrop()
                            .into(mAvatarTarget);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The user snapshot and API handles are loaded here, before onCreateView reads mUser.
        mPrefs = LanravoUserPreferences.instance(activity);
        mUser = mPrefs.getUser();
        mUserApi = ApiClient.getInstance(activity).user();
        lanravoApi = ApiClient.getInstance(activity).api();
        // The listener is set only when the target fragment implements PickAvatarListener;
        // otherwise it stays null and completeFlow skips the callback.
        if (getTargetFragment() instanceof PickAvatarListener) {
            mListener = (PickAvatarListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);

        // Set background image
        ImageView background = (ImageView) byId(view, R.id.skz_pick_avatar_bg);
        int backgroundId = getArguments().getInt(ARG_BG_ID);
        Picasso.with(getActivity()).load(backgroundId).fit().into(background);

        mAvatar = (ImageView) byId(view, R.id.skz_avatar);
        mUsername = (EditText) byId(view, R.id.skz_username);

        // Load existing data in to views
        Picasso.with(mAvatar.getContext()).load(mUser.getAvatarUrl()).into(mAvatar);
        mUsername.setText(mUser.getUsername());

        // With the field disabled its text stays equal to the stored name, so hasUpdatedUsername
        // returns false.
        if (!mUser.getCanUpdateUsername())
            mUsername.setEnabled(false);

        byIdWithClick(view, R.id.skz_avatar_choose, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avatar pick button - launch the Intent to get the photo
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser's result comes back to onActivityResult with SELECT_PICTURE as the
                // request code.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        });

        byIdWithClick(view, R.id.skz_btn_sign_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = new SignInFragment();
                fragment.show(getFragmentManager(), "sign in");
            }
        });

        byIdWithClick(view, R.id.skz_btn_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In production the tracker is linked to the stored user's id before any upload
                // starts.
                if (LanravoPreferences.instance(getActivity()).isProductionEnvironment()){
                    TrackManager.initTracker(getActivity().getApplicationContext());
                    TrackManager.sendIdentityLinkEvent(mPrefs.getUser().getId());
                }
                // A picked avatar takes precedence; a changed username is then handled from the
                // avatar callback instead of this branch.
                if (mBitmap != null) {
                    uploadAvatar();
                } else if (hasUpdatedUsername()) {
                    // The limit is 26 characters. A 27-character name shows the alert and sends
                    // nothing; a 26-character name goes to updateUsername.
                    if (mUsername.getText().toString().length() > 26){
                        GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false,
                                true).show(getFragmentManager());
                    }else{
                        updateUsername();
                    }
                } else if (mStartGameOnFinish) {
                    getTournaments();
                } else {
                    completeFlow();
                }
            }
        });

        return view;
    }

    // When the username is updated, the user object gets updated with the new data
    private Callback<User> getUpdateUserCallback() {

        // The activity and fragment manager are captured when the callback is built, and the
        // callback uses them instead of calling the getters later.
        final FragmentActivity activity = getActivity();
        final FragmentManager fm = getFragmentManager();

        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                onUserUpdated(user, response);
            }

            public void onUserUpdated(User user, Response response) {
                mUser = user;
                mPrefs.updateUser(mUser);

                // With a game to start, the progress stays up because getTournaments shows it
                // again; otherwise it is dismissed before the flow completes.
                if (mStartGameOnFinish) {
                    getTournaments();
                } else {
                    ProgressModalDialog.dismiss(fm);
                    completeFlow();
                }

            }

            @Override
            public void failure(RetrofitError error) {

                // Any failure produces the username-taken message, whatever the error was.
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                        getString(R.string.skz_username_already_exists));

                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(activity.getSupportFragmentManager());

                ProgressModalDialog.dismiss(fm);

            }

        };

    }

    /**
     * onPrepareLoad shows the progress modal, and both the loaded and the failed paths dismiss it.
     * Only a successful load sets mBitmap and the preview.
     */
    private Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ProgressModalDialog.dismiss(getFragmentManager());
            mBitmap = bitmap;
            mAvatar.setImageBitmap(mBitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            ProgressModalDialog.dismiss(getFragmentManager());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ProgressModalDialog.show(getFragmentManager());
        }
    };

    /**
     * Refreshes the user after an avatar upload, stores the result and dismisses the progress
     * modal. A failure only alerts and logs.
     */
    private Callback<User> getUserCallback() {
        return new Callback<User>() {

            @Override
            public void success(User user, Response response) {
                onUserLoaded(user, response);
            }

            public void onUserLoaded(User user, Response response) {
                mUser = user;
                mPrefs.updateUser(mUser);
                ProgressModalDialog.dismiss(getFragmentManager());
            }

            @Override
            public void failure(RetrofitError error) {

                GeneralAlertDialog.newInstance(R.string.skz_error_updating_user_information,
                        false, true).show(getFragmentManager());

                Timber.e("Failed to update user information after changing avatar");

                ProgressModalDialog.dismiss(getFragmentManager());

            }

        };

    }

    private Callback<User> getAvatarCallback() {
        // LanravoCallback supplies the one-argument success and the LanravoError failure used
        // below.
        return new LanravoCallback<User>(getActivity()) {
            @Override
            public void success(User user) {
                onAvatarUpdated(user);
            }

            public void onAvatarUpdated(User user) {

                // The next step follows the same order as the Next button: username first, then
                // tournaments, then finishing.
                if (hasUpdatedUsername()) {
                    updateUsername();
                } else if (mStartGameOnFinish) {
                    getTournaments();
                } else {
                    // completeFlow runs right away without waiting for this refresh, so the
                    // listener gets mUser as it was before the refreshed user arrives.
                    mUserApi.getUser(mUser.getId(), getUserCallback());
                    completeFlow();
                }
            }

            @Override
            public void failure(LanravoError error) {

                GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error,
                        false, true)
                        .show(getFragmentManager());

                ProgressModalDialog.dismiss(getFragmentManager());

            }

        };

    }

    /**
     * Only full screen mode dismisses itself; in dialog mode the listener, if any, decides what
     * comes next.
     */
    private void completeFlow() {
        if (isFullscreen()) {
            dismiss();
        }
        if (mListener != null) {
            mListener.onPickComplete(mUser);
        }
    }

    private boolean hasUpdatedUsername() {
        // This is an exact, case-sensitive comparison. For example, "Sam" against "sam" counts as
        // a change.
        return !mUser.getUsername().equals(mUsername.getText().toString());
    }

    private void updateUsername() {

        // When the user may not change the name, an alert is shown and no request is sent, so the
        // chain stops here.
        if (mUser.getCanUpdateUsername()) {
            UserApi.UserPatch userInfo = new UserApi.UserPatch();
            userInfo.username = mUsername.getText().toString();

            mUserApi.updateUser(mUser.getId(), userInfo, getUpdateUserCallback());
            // The progress is shown after the request is queued; Retrofit delivers the callback
            // later on the main thread, so the modal is up before the callback can dismiss it.
            ProgressModalDialog.show(getFragmentManager());
        } else {
            GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once,
                    false, true)
                    .show(getFragmentManager());
        }

    }

    /**
     * If writing the file throws, the progress modal has not been shown yet, so only the alert
     * appears.
     */
    private void uploadAvatar() {

        try {

            TypedFile file = new TypedFile("image/jpeg", writeBitmapToFile(mBitmap));
            ProgressModalDialog.show(getFragmentManager());
            mUserApi.setAvatar(mUser.getId(), file, getAvatarCallback());

        } catch (IOException e) {

            Timber.e(e, "Failed to upload avatar!");

            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error,
                    false, true)
                    .show(getFragmentManager());

        }

    }

    private File writeBitmapToFile(Bitmap bitmap) throws IOException {

        // Uses one fixed name, avatar.jpg, in the app's external pictures folder, so each upload
        // replaces the previous file.
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar.jpg");
        // mkdirs on the file path creates the parent folders and also an empty directory named
        // avatar.jpg. The delete that follows removes that directory, or an older file, so the
        // stream can create the file.
        file.mkdirs();

        // Delete if it already exists
        file.delete();

        FileOutputStream fos = new FileOutputStream(file);
        // The bitmap is written as JPEG at quality 75 before the stream is flushed and closed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        fos.flush();
        fos.close();

        return file;

    }

    public void setStartGameOnFinish(boolean startGameOnFinish) {
        mStartGameOnFinish = startGameOnFinish;
    }

    private void getTournaments() {
        // The progress stays up through the category request. It is dismissed in joinMatch, on the
        // no-tournament path or on failure.
        ProgressModalDialog.show(getFragmentManager());
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fm = getFragmentManager();
        return new Callback<TournamentCategory[]>() {
            @Override
            public void success(TournamentCategory[] categories, Response response) {
                onCategoriesLoaded(categories, response);
            }

            public void onCategoriesLoaded(TournamentCategory[] categories, Response response) {
                // Only categories whose type matches "Z", ignoring case, are searched. Fees must
                // be strictly lower to win, so with fees 5, 2, 2 the first tournament at 2 is
                // kept.
                int minCost = Integer.MAX_VALUE;
                for (TournamentCategory category : categories) {
                    if (category.getType().equalsIgnoreCase("Z")) {
                        for (Tournament tournament : category.getTournaments()) {
                            if (tournament.getZFee() < minCost){
                                minCost = tournament.getZFee();
                                minCostTournament = tournament;
                            }
                        }
                    }
                }
                // A found tournament leads to joinMatch, which dismisses the progress. With none
                // found, the flow completes without a game.
                if (minCostTournament != null) {
                    joinMatch();
                } else {
                    ProgressModalDialog.dismiss(fm);
                    Timber.e("Can't get Practice tournament!!!");
                    completeFlow();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fm);

                // The alert's positive button repeats the same category request with a fresh
                // callback, and the negative button finishes the flow.
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        ApiClient.getInstance(activity).api()
                                .getTournamentCategories(getTournamentCategoryCallback());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        completeFlow();
                    }
                };

                Timber.e(error.getMessage()+' '+error.getMessage());

                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                        error.getMessage());
                // The listener is set on the class, not the instance, before the dialog is shown.
                GeneralAlertDialog.setListener(listener);

                dialog.show(activity.getSupportFragmentManager());
            }
        };
    }

    private void joinMatch() {
        // The host activity must be a LanravoActivity for this cast to succeed. No second argument
        // is passed to startMatch.
        MatchJoinController.startMatch(minCostTournament, null, (LanravoActivity) getActivity());
        ProgressModalDialog.dismiss(getFragmentManager());
    }

}
