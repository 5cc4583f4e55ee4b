/*
 * Greets a returning user with a background image, their avatar, their username and an underlined
 * link to sign in as a different user. The main button opens HomeActivity and then sends a
 * check-in request for this user, whose result is only logged. The link opens SignInFragment.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import retrofit.LanravoError;
import retrofit.client.Response;

public class WelcomeExistingFragment extends Fragment {
    /**
     * Bundle key for the parcelable User, read back in onCreate.
     */
    private static final String ARG_USER = ".user";
    private User mUser;

    public static WelcomeExistingFragment newInstance(User user) {
        WelcomeExistingFragment fragment = new WelcomeExistingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // setArguments runs first, so getArguments returns that same bundle and the user is stored
        // in it.
        fragment.getArguments().putParcelable(ARG_USER, user);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable(ARG_USER);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.welcome_existing, container, false);
        ImageView background = (ImageView) ViewUtils.byId(v, R.id.skz_fragment_welcome_existing_bg);
        // fit() makes Picasso scale the image to the ImageView's measured bounds, so loading waits
        // until layout.
        com.squareup.picasso.Picasso.with(getActivity()).load(R.drawable.bg_unlocked)
                .fit()
                .into(background);
        ImageView avatar = (ImageView) ViewUtils.byId(v, R.id.avatar);
        com.squareup.picasso.Picasso.with(getActivity()).load(mUser.getAvatarUrl()).fit().into(avatar);
        ((TextView) ViewUtils.byId(v, R.id.username)).setText(mUser.getUsername());
        TextView differentUserSignIn = ((TextView) ViewUtils.byId(v, R.id.different_user_sign_in));
        // The username is inserted into the sign-in string, and the paint's underline flag makes
        // the text look like a link.
        differentUserSignIn.setText(getString(R.string.skz_different_user_sign_in, mUser.getUsername()));
        differentUserSignIn.getPaint().setUnderlineText(true);
        ViewUtils.byIdWithClick(v, R.id.button, mNextListener);
        ViewUtils.byIdWithClick(v, R.id.different_user_sign_in, mSignInListener);
        return v;
    }

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // HomeActivity is started before the check-in request. Both callbacks only log, so
                // navigation never waits on or reacts to the result.
                getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
                ApiClient.getInstance(getActivity()).user()
                        .userCheckin(mUser.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(getActivity()) {
                            @Override
                            public void success(Response checkinResponse) {
                                onCheckinSuccess(checkinResponse);
                            }

                            private void onCheckinSuccess(Response checkinResponse) {
                                Timber.i("getUserCheckin success");
                            }

                            @Override
                            public void failure(LanravoError lanravoError) {
                                Timber.e("getUserCheckin failure");
                            }
                        });
            }
        }
    };


    private View.OnClickListener mSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the sign-in screen through this fragment's FragmentManager.
            SignInFragment.show(getFragmentManager());
        }
    };
}
