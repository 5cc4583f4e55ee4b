package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;

/**
 * Opens the player's profile when tapped, if a player id has been set.
 */
public class AvatarImageView extends ImageView implements View.OnClickListener {

    private String mPlayerId;

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No id, or an empty one, means there is no profile to open.
        if (mPlayerId == null || mPlayerId.equalsIgnoreCase("")) {
            return;
        }
        // Navigation only works when hosted directly in HomeActivity; other contexts ignore the
        // tap.
        if (getContext() instanceof HomeActivity) {
            ((HomeActivity)getContext()).navigateTo(ProfileFragment.newInstance(mPlayerId));
        }
    }

    public void setPlayerIdAndAvatar(String playerId, String avatarUrl) {
        mPlayerId = playerId;
        Picasso.with(getContext())
                .load(avatarUrl)
                .into(this);
    }
}
