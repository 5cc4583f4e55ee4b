/*
 * Binds one leaderboard player into a row: rank badge or number, name, avatar, flag, prize text,
 * score label and medal count, with separate styling for the current user, placeholder players and
 * everyone else. The abstract outer holder caches three colors in static fields the first time any
 * holder is built, and subclasses forward init, bind, prepForHome and prepForCustom to an inner
 * player holder. bindPlayer stores the flag and avatar URIs, medal count, player id and update
 * date. The row and arrow click listener reads those stored values to fill a detail dialog, so a
 * row must be bound before it is clicked. Tapping the dialog content dismisses it and opens that
 * player's profile.
 */
package com.lanravo.leaderboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.DateUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.FontTextView;

import java.util.List;

/**
 * ViewHolder implementations for leaderboard items.
 */
abstract public class LeaderboardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by every holder; -1 means not loaded yet. Only sItemBgColor is checked, so all three
     * are filled together on first construction.
     */
    protected static int sItemBgColor = -1;
    protected static int sTextColorDark = -1;
    protected static int sTextColorUserRank = -1;

    public LeaderboardViewHolder(final View itemView) {
        super(itemView);

        // init() runs before the color cache is filled, so whatever it builds must not read these
        // static colors while it is being constructed; bindPlayer reads them later, after this
        // constructor returns.
        init();

        // Cache some colors
        if (sItemBgColor == -1) {
            // Only the first holder ever created does these lookups; later holders reuse the
            // static values.
            Resources resources = itemView.getResources();
            sItemBgColor = resources.getColor(R.color.leaderboard_item_bg);
            sTextColorDark = resources.getColor(R.color.leaderboard_dark);
            sTextColorUserRank = resources.getColor(R.color.leaderboard_user_rank);
        }
    }

    /**
     * Called from the base constructor, so it runs before any field initializers of the subclass;
     * a subclass field given an initializer would overwrite what init assigns.
     */
    abstract public void init();

    /**
     * userId picks the row to highlight, cashPrize is a string resource id used as the format for
     * cash prizes of 1 or less, and the prize list is indexed by place minus one.
     */
    abstract public void bind(LeaderboardAdapterItem item, String userId, int cashPrize, List<Leaderboard.Prize> mPrizes);

    abstract public void prepForHome();

    abstract public void prepForCustom();

    /**
     * A non-static inner class, so it can only be created from inside a LeaderboardViewHolder
     * instance, as the anonymous holders do in init().
     */
    public class LeaderboardPlayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private String formattedMedalCount;
        /**
         * Flipped by showMedalTitle to choose between the abbreviated and the plain medal count.
         */
        private boolean isShow = false;
        private AlertDialog alert;
        private ImageView mRankBadge;
        private FontTextView mRankText;
        private AvatarImageView mAvatar;
        private TextView mName;
        private ViewGroup mPrizeGroup;
        private FontTextView mWinnings;
        private FontTextView mWinningsZ;
        private boolean mTypeZ;
        /**
         * An array resource id handed to setGradient; 0 is passed instead for the current user.
         */
        private int mWinningsColors;
        private TextView titleMedalCount;
        private ImageView medalLogo;
        private ImageView customFlagImage;
        private ImageView flagImage;
        private RelativeLayout medalLayout;
        private TextView eventScoreLabel;
        /**
         * Captured from the inflated layout so rows for other users can restore the original
         * colors after a recycled view was turned white for the current user.
         */
        private ColorStateList eventScoreLabelColors;
        private RelativeLayout arrowLayout;
        private ImageButton arrowButton;
        /**
         * Reads fields written by the most recent bindPlayer, so the dialog always reflects the
         * last player bound to this row.
         */
        private View.OnClickListener triggerPopupListener;
        private Drawable medalDrawable;
        private Uri flagUri;
        private Uri avatarUri;
        private String playerId;
        private int medalCount;
        private String postfix;
        private String updatedDate;
        protected View mRank;
        private final int kilo = 1000;

        public LeaderboardPlayerHolder(final View itemView, String leaderboardType) {
            super(itemView);

            //region init
            triggerPopupListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No dialog for an empty player id or a row whose name is "OPEN", compared
                    // without case. playerId is only set at the end of bindPlayer, so this check
                    // depends on a prior bind.
                    if (!playerId.equals("") && !(LeaderboardPlayerHolder.this.mName.getText().toString().equalsIgnoreCase("OPEN"))) {
                        alert = new AlertDialog.Builder(v.getContext()).create();
                        LayoutInflater inflater = (LayoutInflater)v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.leader_modal_view, null);
                        // Tapping the dialog content goes to this holder's onClick, which
                        // dismisses the dialog and navigates to the profile.
                        layout.setOnClickListener(getSelf());
                        alert.setView(layout);

                        // Color medal by default; Z leaderboards swap in the Z medal.
                        Drawable medal = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);
                        if (mTypeZ) {
                            medal = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_z);
                        }

                        ImageView avatar = ViewUtils.byId(layout, R.id.modal_view_avatar);
                        TextView username = ViewUtils.byId(layout, R.id.modal_view_username);
                        ImageView flag = ViewUtils.byId(layout, R.id.modal_view_flag);
                        ImageView logo = ViewUtils.byId(layout, R.id.modal_view_medal_logo);
                        TextView count = ViewUtils.byId(layout, R.id.modal_view_medal_count);
                        TextView info = ViewUtils.byId(layout, R.id.modal_view_match_info);
                        ImageButton replay = ViewUtils.byId(layout, R.id.replayButton);

                        // The shared modal layout may include a replay button, which this dialog
                        // never shows.
                        if(replay != null) {
                            replay.setVisibility(View.GONE);
                        }

                        // load avatars and flag images
                        if (flagUri != null) {
                            Picasso.with(flag.getContext()).load(flagUri).into(flag);
                        }
                        if (avatarUri != null) {
                            Picasso.with(avatar.getContext()).load(avatarUri).into(avatar);
                        }

                        logo.setImageDrawable(medal);
                        username.setText(mName.getText());
                        count.setText(String.valueOf(medalCount));
                        // The player's update date is rendered in the device's date and time
                        // format, joined with ", ".
                        info.setText(DateUtils.toCurrentSystemDateAndTimeFormat(info.getContext(), updatedDate, ", "));
                        alert.show();
                    }
                }
            };

            mRank = ViewUtils.byId(itemView, R.id.skz_leader_rank);
            mRankBadge = ViewUtils.byId(itemView, R.id.skz_leader_rank_badge);
            mRankText = ViewUtils.byId(itemView, R.id.skz_leader_rank_text);
            mAvatar = ViewUtils.byId(itemView, R.id.skz_leader_avatar);
            mName = ViewUtils.byId(itemView, R.id.skz_leader_name);
            mPrizeGroup = ViewUtils.byId(itemView, R.id.skz_leaderboard_single_item_prize_group);
            mWinnings = ViewUtils.byId(itemView, R.id.skz_leader_winnings);
            mWinningsZ = ViewUtils.byId(itemView, R.id.skz_leader_z_win_icon);
            // Fixed glyph set once here; bindPlayer and the prep methods only toggle its
            // visibility.
            mWinningsZ.setText("\uD83C\uDD69");
            flagImage = ViewUtils.byId(itemView, R.id.skz_leader_flag);
            titleMedalCount = ViewUtils.byId(itemView, R.id.skz_leader_medal_count);
            medalLogo = ViewUtils.byId(itemView, R.id.skz_leader_medal_logo);
            arrowLayout = ViewUtils.byId(itemView, R.id.arrow_layout);
            arrowButton = ViewUtils.byId(itemView, R.id.arrow_image_button);
            customFlagImage = ViewUtils.byId(itemView, R.id.leader_custom_flag);
            medalLayout = ViewUtils.byId(itemView, R.id.medal_layer);
            eventScoreLabel = ViewUtils.byId(itemView, R.id.event_score_label);
            // Must run after eventScoreLabel is looked up and before any bind changes its color.
            eventScoreLabelColors = eventScoreLabel.getTextColors();
            // Exact, case-sensitive match; any other type, including null, gets cash styling and
            // the cash gradient.
            mTypeZ = "Z".equals(leaderboardType);

            if (mTypeZ) {
                mWinningsColors = R.array.z_gradient_colors;
            } else {
                mWinningsColors = R.array.cash_gradient_colors;
            }

            // The row and the arrow button both open the same dialog.
            itemView.setOnClickListener(triggerPopupListener);
            //endregion
        }

        /**
         * Inside the anonymous listener, this refers to the listener, so the holder is reached
         * through this method.
         */
        private LeaderboardPlayerHolder getSelf(){
            return this;
        }

        /**
         * Every bind sets text, colors and visibility explicitly, because RecyclerView reuses this
         * view and it can still carry the previous player's styling.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void bindPlayer(Leaderboard.Player player, boolean isUser, int cashPrize, List<Leaderboard.Prize> prizes) {

            // Same view as customFlagImage; both flag views load the same URI with the
            // unknown-flag placeholder shown until it arrives.
            ImageView customFlag = ViewUtils.byId(itemView, R.id.leader_custom_flag);
            mWinningsZ.setVisibility(View.VISIBLE);

            if(player.getFlagUrl() != null) {
                flagUri = Uri.parse(player.getFlagUrl());
                Picasso.with(flagImage.getContext()).load(flagUri).placeholder(R.drawable.ic_flag_unknown).into(flagImage);
                Picasso.with(customFlag.getContext()).load(flagUri).placeholder(R.drawable.ic_flag_unknown).into(customFlag);
            }

            if(player.getPictureUrl() != null) {
                avatarUri = Uri.parse(player.getPictureUrl());
            }

            // Setup medal
            medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);

            // Stays 0 when the player's place has no matching prize entry.
            float prize = 0;
            // Prize for the player's place, if there is one
            if (player.getPlace() - 1 < prizes.size()) {
                prize = prizes.get(player.getPlace() - 1).getAmount();
            }

            if (mTypeZ) {
                medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_z);

                if (isUser) {
                    // The current user's Z icon gets gradient 0; other rows get the Z color array.
                    mWinningsZ.setGradient(0);
                } else {
                    mWinningsZ.setGradient(mWinningsColors);
                }

                // A zero prize shows the no-prize text and hides the Z icon.
                if (prize != 0) {
                    mWinnings.setText(mWinnings.getResources().getString(R.string.skz_tournament_z, prize));
                } else {
                    mWinnings.setText(mWinnings.getResources().getString(R.string.skz_leaderboard_not_prize));
                    mWinningsZ.setVisibility(View.GONE);
                }
            } else {
                // Cash leaderboards with no prizes at all hide the whole prize group instead of
                // showing a no-prize message.
                if(prizes.size() == 0) {
                    mPrizeGroup.setVisibility(View.GONE);
                } else {
                    mWinningsZ.setVisibility(View.GONE);
                    if (prize != 0) {
                        // Prizes above 1 use an integer-style format, for example 25.0. Prizes
                        // from 0 to 1 use the caller's cashPrize format, for example 0.5.
                        if (prize > 1) {
                            mWinnings.setText(mWinnings.getResources().getString(R.string.skz_tournament_cash_prize_float_to_int, prize));
                        } else {
                            mWinnings.setText(mWinnings.getResources().getString(cashPrize, prize));
                        }
                    } else {
                        mWinnings.setText(mWinnings.getResources().getString(R.string.skz_leaderboard_not_prize));
                    }
                }
            }

            // The score label always shows the player's winnings, whatever the leaderboard type.
            eventScoreLabel.setText(itemView.getContext().getString(R.string.skz_leaderboard_prize_z_fmt, player.getWinnings()));

            // If placeholder player
            if (player instanceof PlaceholderPlayer) {
                if (!mTypeZ) {
                    mWinningsZ.setVisibility(View.GONE);
                }
                mWinnings.setGradient(mWinningsColors);
                titleMedalCount.setTextColor(titleMedalCount.getResources().getColor(R.color.z_bottom));

            } else if (isUser) {
                // If event/match user

                itemView.setBackgroundResource(R.drawable.bg_rankings_highlight);
                mName.setTextColor(Color.WHITE);
                titleMedalCount.setTextColor(Color.WHITE);
                eventScoreLabel.setTextColor(Color.WHITE);

                // The current user's row drops the gradient and uses a white medal against the
                // highlight background.
                mWinnings.setGradient(0);
                medalDrawable = medalLogo.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_white);
            } else {
                // If another user
                itemView.setBackgroundColor(sItemBgColor);
                mName.setTextColor(sTextColorDark);
                eventScoreLabel.setTextColor(eventScoreLabelColors);
                mWinnings.setGradient(mWinningsColors);
                titleMedalCount.setTextColor(titleMedalCount.getResources().getColor(R.color.z_bottom));
            }

            medalLogo.setImageDrawable(medalDrawable);

            // Rank styling is skipped entirely when the layout hides the rank view.
            if (mRank.getVisibility() == View.VISIBLE) {
                // Places 1 to 3 show a badge whose image level equals the place. Places 4 to 99
                // show the number on a circle, for example 42. Places of 100 or more show a plain
                // dark number.
                if(player.getPlace() < 4) {
                    mRankBadge.setImageLevel(player.getPlace());
                    mRankBadge.setVisibility(View.VISIBLE);
                    mRankText.setVisibility(View.GONE);
                    mRankText.setText("");
                    mRankText.setBackground(null);
                } else if(player.getPlace() < 100) {
                    mRankBadge.setVisibility(View.GONE);
                    mRankText.setText(String.valueOf(player.getPlace()));
                    mRankText.setTextColor(isUser ? sTextColorUserRank : Color.WHITE);
                    mRankText.setBackgroundResource(isUser ? R.drawable.leaderboard_user_rank : R.drawable.score_bg_stream_circle);
                } else {
                    mRankBadge.setVisibility(View.GONE);
                    mRankText.setText(String.valueOf(player.getPlace()));
                    mRankText.setTextColor(isUser ? sTextColorUserRank : mRankText.getResources().getColor(R.color.leaderboard_dark));
                    mRankText.setBackground(null);
                }

                // set shadow
                if (isUser) {
                    // The shadow is removed for the current user. Other rows get a 2 px blur
                    // shifted 1 px down in black at alpha 0x99.
                    mRankText.setShadowLayer(0, 0, 0, 0x0);
                } else {
                    mRankText.setShadowLayer(2, 0, 1, 0x99000000);
                }

                mRankText.setVisibility(View.VISIBLE);
            }


            // Winnings are truncated to an int, so 1234.7 becomes 1234. That is at least 1000, so
            // the text becomes "1.2k" and isShow is set to true, which makes showMedalTitle print
            // the abbreviated form.
            medalCount = (int)player.getWinnings();
            formattedMedalCount = String.valueOf(medalCount);
            postfix = "";

            if (medalCount >= kilo) {
                formattedMedalCount = formatMedalCount(medalCount);
                postfix = "k";
                isShow = true;
            }

            // Below 1000, both branches of showMedalTitle print the same digits, so the current
            // isShow value doesn't change what is shown.
            showMedalTitle();

            mName.setText(player.getName());
            mAvatar.setPlayerIdAndAvatar(player.getUserId(), player.getPictureUrl());

            arrowButton.setOnClickListener(triggerPopupListener);

            // Stored last; the popup listener and onClick read these values.
            playerId = player.getUserId();
            updatedDate = player.getUpdatedDate();
        }

        /**
         * Truncates rather than rounds, keeping one decimal. 1234 becomes "1.234", the dot is at
         * index 1, and substring(0, 3) gives "1.2k". 1999 gives "1.9k", and 5000 gives "5.0k".
         */
        public String formatMedalCount(int count) {
            String formattedMedalCount = String.valueOf(count / (float)kilo);
            int decimalIndex = formattedMedalCount.indexOf(".");
            return formattedMedalCount.substring(0, decimalIndex + 2) + "k";
        }

        /**
         * Closes the dialog opened by triggerPopupListener, then casts the view's context to
         * HomeActivity to show the profile. An empty or null id only closes the dialog.
         */
        @Override
        public void onClick(View v) {
            alert.dismiss();
            if(playerId != null && !playerId.equalsIgnoreCase("")) {
                ((HomeActivity)v.getContext()).navigateTo(ProfileFragment.newInstance(playerId));
            }
        }

        /**
         * Custom layout: the custom flag replaces the normal flag, the medal and winnings are
         * hidden, and the score label and Z icon are shown. A later bindPlayer can still hide the
         * Z icon.
         */
        public void prepForCustom() {
            customFlagImage.setVisibility(View.VISIBLE);
            flagImage.setVisibility(View.GONE);
            medalLayout.setVisibility(View.GONE);
            eventScoreLabel.setVisibility(View.VISIBLE);
            mWinnings.setVisibility(View.GONE);
            mWinningsZ.setVisibility(View.VISIBLE);
        }

        /**
         * Home layout uses fixed dimension resources for the row width, rank and avatar. Text
         * sizes here are in sp.
         */
        public void prepForHome(){
            Resources resources = itemView.getResources();
            itemView.setMinimumWidth(resources.getDimensionPixelSize(R.dimen.skz_leader_home_width));

            int rankSize = resources.getDimensionPixelSize(R.dimen.skz_leader_home_player_badge);
            mRank.getLayoutParams().width = rankSize;
            mRank.getLayoutParams().height = rankSize;

            mRankText.setTextSize(18);

            int avatarSize = resources.getDimensionPixelSize(R.dimen.skz_leader_home_player_avatar);
            mAvatar.getLayoutParams().width = avatarSize;
            mAvatar.getLayoutParams().height = avatarSize;

            mName.setTextSize(12);
            mWinnings.setTextSize(24);
            // INVISIBLE rather than GONE, so the arrow area still takes up space in the row.
            arrowLayout.setVisibility(View.INVISIBLE);
        }

        /**
         * Each call flips isShow, so calling it twice without a bind in between switches between
         * the abbreviated and the plain count.
         */
        public void showMedalTitle() {
            if(isShow) {
                titleMedalCount.setText(formattedMedalCount);
                isShow = false;
            } else{
                titleMedalCount.setText(String.valueOf(medalCount));
                isShow = true;
            }
        }
    }

}
