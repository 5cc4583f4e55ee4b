/*
 * Shows the friend-invitation reward and shares the invitation message. onActivityCreated looks up
 * the stored user and requests that user's FriendInvitation with a progress modal up. On success
 * the callback fills in the reward text and description labels and caches the invitation in
 * LanravoPreferences; on failure it falls back to the cached copy. The invite button sends the
 * invitation's message through a system share chooser, but only once an invitation is held.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontButton;

import java.text.DecimalFormat;

import retrofit.LanravoError;

public class FriendsFragment extends BaseHomeFragment implements View.OnClickListener {
    private LanravoPreferences prefs;
    private User user;
    /**
     * Set by either callback outcome; onClick does nothing while it is null.
     */
    private FriendInvitation friendInvitation;
    private TextView rewardValue;

    private FontButton inviteButton;

    private static final String ARG_SEEN = ".seenInvite";

    private UserApi userApi;

    private View rootView;

    public FriendsFragment() {
    }

    /**
     * Stores seenInvite in a fresh arguments bundle under ARG_SEEN.
     */
    public static FriendsFragment newInstance(boolean seenInvite) {
        FriendsFragment frag = new FriendsFragment();
        frag.setArguments(new Bundle());
        frag.getArguments().putBoolean(ARG_SEEN, seenInvite);
        return frag;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_friends);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load stored object
        prefs = LanravoPreferences.instance(getActivity());

        ApiClient client = ApiClient.getInstance(getActivity());
        // The user comes from stored preferences. Its id keys the invitation request below.
        user = LanravoUserPreferences.instance(getActivity().getBaseContext()).getUser();
        userApi = client.user();

        // Hidden again by whichever callback runs, or by onDetach if the fragment leaves first.
        showProgressModal();

        // Perform network task to get invitation data
        userApi.getFriendInvitation(user.getId(), getFriendInviteCallback());
    }

    private LanravoCallback<FriendInvitation> getFriendInviteCallback() {
        return new LanravoCallback(getActivity()) {

            public void showInvitation(FriendInvitation friendInvite) {
                // Drops a result that arrives after the fragment is detached, before any view or
                // modal is touched.
                if (!isAdded()) { return; }
                hideProgressModal();
                friendInvitation = friendInvite;
                // The literal "$" is a prefix and the two decimals are always shown: 12.5 formats
                // as "$12.50" and 0.5 as "$.50", because "#" adds no leading zero.
                DecimalFormat f = new DecimalFormat("$##.00");
                String reward = f.format(friendInvite.getSenderAmount());
                // rewardValue and rootView only exist once onCreateView has run.
                rewardValue.setText(reward);

                AutoResizeTextView text = byId(rootView, R.id.in_bonus_cash);
                if (text != null) {
                    text.setText(getString(R.string.skz_friend_invitation_in_bonus_cash));
                }
                text = byId(rootView, R.id.description);
                if (text != null) {
                    // Lets the description shrink down to size 8 to fit the longer sentence.
                    text.setMinTextSize(8);
                    text.setText(getString(R.string.skz_friend_invitation_for_each_friend));
                }

                if (prefs != null) {
                    // Caches the fresh invitation so a later failed request can still fall back to
                    // it.
                    prefs.saveFriendInvitation(friendInvite);
                }
            }

            @Override
            public void success(Object obj) {
                FriendInvitation friendInvite = (FriendInvitation) obj;
                showInvitation(friendInvite);
            }

            @Override
            public void failure(LanravoError lanravoError) {
                hideProgressModal();
                if (prefs != null) {
                    // Restores only the cached invitation, so sharing still works, but the reward
                    // text and labels stay as inflated.
                    friendInvitation = prefs.getFriendInvitation();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Launch the intent
        if (friendInvitation != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, friendInvitation.getImessage());

            // A chooser is used so the user picks the sharing app each time.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.skz_capture_age_prompt_your)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends_invitation, container, false);

        inviteButton = (FontButton) rootView.findViewById(R.id.inviteButton);
        rewardValue = (TextView) rootView.findViewById(R.id.rewardValue);

        inviteButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the modal in case the fragment detaches while the request is still pending.
        hideProgressModal();
    }
}
