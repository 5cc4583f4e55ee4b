/*
 * Shows a player profile screen. onCreate decides whether the screen is for another player (a user
 * ID argument) or for the signed-in user (the stored user). onActivityCreated then starts a
 * network fetch that always requests the profile, and also requests the user when none is held
 * yet. The two Retrofit callbacks share the mRequestingProfile and mRequestingUser flags, so the
 * callback that finishes last hides the progress modal and calls initProfile. initProfile fills
 * the header and then the rank, tickets, trophies, streak and record sections from mProfile and
 * mUser. The picker, email capture and verification listeners replace mUser and either refresh
 * header views or re-run the contact flow.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.LeaderboardInfo;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.stream.TicketzProgressViewHolder;
import com.lanravo.util.DateUtils;
import com.lanravo.util.NetworkUtils;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.ProfileRecordView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends BaseHomeFragment implements OnClickListener, CaptureEmailFragment.CaptureEmailListener, PickAvatarFragment.PickAvatarListener, VerifyEmailDialog.VerifyEmailListener {

    /**
     * Bundle key for the viewed player's ID. The trophies fragments opened from this screen
     * receive the ID under the same key.
     */
    private static final String ARG_USER_ID = ".userID";

    /**
     * Set only when the fragment was created with a user ID argument; null means the stored user's
     * own profile is shown.
     */
    private String mUserId;

    private UserProfile mProfile;
    /**
     * True from the start of the profile request until its success callback clears it. The user
     * callback checks it so that initProfile waits for both results.
     */
    private boolean mRequestingProfile;

    private User mUser;
    /**
     * Mirror of mRequestingProfile for the user request. It stays false when no user request is
     * made, so the profile callback can build the view at once.
     */
    private boolean mRequestingUser;

    private UserApi mUserApi;

    /**
     * Header, body and footer view IDs of each stats section, hidden together through setViz when
     * a section has nothing to show.
     */
    private int[] mTicketzGroup = new int[] { R.id.skz_profile_ticketz_header, R.id.skz_profile_ticketz_body, R.id.skz_profile_ticketz_footer };
    private int[] mRankGroup = new int[] { R.id.skz_profile_rank_header, R.id.skz_profile_rank_body, R.id.skz_profile_rank_footer };
    private int[] mTrophiesGroup = new int[] { R.id.skz_profile_trophies_header, R.id.skz_profile_trophies_body, R.id.skz_profile_trophies_footer };
    private int[] profileRecord = new int[] { R.id.skz_profile_record_header, R.id.skz_profile_record_body, R.id.skz_profile_record_footer };

    private View mRootView;
    private Dialog mAvatarDialog;

    /**
     * Reports whether the head-to-head history holds at least one win, loss or draw letter,
     * ignoring case; "NNW" gives true and "NNN" gives false. Callers must null-check
     * getPvpMatchHistory first, as initRecord does.
     */
    private boolean checkPvp() {
        return mProfile.getPvpMatchHistory().toLowerCase().contains("w") || mProfile.getPvpMatchHistory().toLowerCase().contains("l") || mProfile.getPvpMatchHistory().toLowerCase().contains("d");
    }

    /**
     * Gates the contact form behind account steps. With no email it shows the account dialog, and
     * with an unverified email it shows the verification dialog. Only when both hold does it open
     * the contact form with the profile username. Both dialogs target this fragment, and
     * onAccountSaved and onEmailVerified reload mUser and call this method again, so each step
     * re-checks the current state.
     */
    private void contactLanravo() {
        if (TextUtils.isEmpty(mUser.getEmail())) {
            AccountRequiredDialog dialog = new AccountRequiredDialog();
            dialog.setTargetFragment(this, 0);
            showDialog(dialog);
        } else if (!mUser.isEmailVerified()) {
            VerifyEmailDialog dialog = new VerifyEmailDialog();
            dialog.setTargetFragment(this, 0);
            showDialog(dialog);
        } else {
            ContactUsFragment fragment = ContactUsFragment.newInstance(mProfile.getUsername());
            navigateTo(fragment);
        }
    }

    /**
     * Offers a retry or an exit when offline: the positive action re-runs getUserProfileInfo, and
     * the negative one casts the activity captured here to HomeActivity and navigates home. The
     * listener and button flags go through static setters on GeneralAlertDialog before show is
     * called.
     */
    private void displayNoInternetDialog() {
        final Activity activity = getActivity();

        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                getUserProfileInfo();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                ((HomeActivity) activity).navigateHome();
                dialog.dismiss();
            }
        };
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_connection_problem),
                getString(R.string.skz_no_internet_connection), null);
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowCancelButton(true);
        GeneralAlertDialog.setShowOkButton(false);
        dialog.show(getFragmentManager(), GeneralAlertDialog.TAG);
    }

    /**
     * Strips leading N characters of either case and maps null to an empty string, so the record
     * view never receives null. For example, "nNWLD" becomes "WLD" and "NNN" becomes empty; an N
     * that follows another letter is kept.
     */
    private String filterMatchHistory(String matches) {
        if (matches == null) {
            matches = "";
        } else {
            while (matches.length() > 0 && (matches.startsWith("N") || matches.startsWith("n"))) {
                matches = matches.substring(1);
            }
        }
        return matches;
    }

    /**
     * Lets anonymous listeners reach this fragment; it returns the same object as
     * ProfileFragment.this.
     */
    private ProfileFragment getSelf() {
        return this;
    }

    /**
     * The viewed ID is mUserId or, failing that, the stored user's ID, so mUser must be set
     * whenever mUserId is null, which onCreate arranges. The user is fetched only when mUser is
     * null, that is, when an ID argument was given. initProfile and initRank then have a viewer to
     * compare the profile against.
     */
    private void getUserProfileInfo() {
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            mRequestingProfile = true;
            String userId = (mUserId != null ? mUserId : mUser.getId());
            mUserApi = ApiClient.getInstance(getActivity()).user();
            mUserApi.getUserProfile(userId, mProfileCallback());
            if (mUser == null) {
                mRequestingUser = true;
                mUserApi.getUser(mUserCallback());
            }
            // The modal is hidden by whichever success callback completes last, or by any failure
            // callback.
            showProgressModal();
        } else {
            displayNoInternetDialog();
        }
    }

    private void hideRank() {
        setViz(View.GONE, mRankGroup);
    }

    /**
     * Reads mUser's username without a null check, so it must only run after both requests have
     * completed, which the callback flags ensure.
     */
    private void initProfile() {
        /* Setup Profile Header */
        TextView vUsername = byId(mRootView, R.id.skz_profile_username);
        vUsername.setText(mProfile.getUsername());

        ImageView vAvatar = byId(mRootView, R.id.skz_profile_avatar);
        Picasso.with(getActivity()).load(mProfile.getAvatarUrl()).into(vAvatar);

        ImageView vFlag = byId(mRootView, R.id.skz_profile_flag);

        // With no flag URL nothing is loaded and the view keeps its layout default; the
        // unknown-flag drawable is only a placeholder while a URL loads.
        if(mProfile.getFlagUrl() != null){
            Picasso.with(getActivity()).load(mProfile.getFlagUrl()).placeholder(R.drawable.ic_flag_unknown).into(vFlag);
        }

        TextView vJoined = byId(mRootView, R.id.skz_profile_joined);
        vJoined.setText(getString(R.string.skz_profile_joined, DateUtils.toCurrentSystemDateFormat(getActivity(), mProfile.getJoinedDate())));

        TextView vTaunt = byId(mRootView, R.id.skz_profile_taunt_text);
        // Both a null and an empty shoutout fall back to the placeholder text.
        if (mProfile.getShoutout() != null && !mProfile.getShoutout().equals("")) {
            vTaunt.setText(mProfile.getShoutout());
        } else {
            vTaunt.setText(R.string.skz_no_shout_out_yet);
        }

        /* Setup Current User Options */
        //Don't show user option to change username/avatar/taunt if profile is not the user's
        if (mUserId != null && !mUserId.equals(LanravoUserPreferences.instance(getActivity()).getUser().getId())) {
            // A profile counts as someone else's only when an ID argument was given and differs
            // from the stored user's ID, so opening your own ID through newInstance still takes
            // the owner branch. Viewers only get a full-size avatar popup, and only when the
            // profile has an avatar URL.
            setViz(View.GONE, R.id.skz_profile_avatar_add_btn, R.id.skz_profile_taunt_bar_plus, R.id.skz_profile_username_edit);
            if (mProfile.getAvatarUrl() != null) {
                OnClickListener l = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each tap and kept in mAvatarDialog, so that the
                        // fragment's onClick can dismiss it.
                        mAvatarDialog = new Dialog(getActivity());
                        mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mAvatarDialog.setContentView(R.layout.skz_profile_big_avatar);

                        ImageView vAvatar = (ImageView) mAvatarDialog.findViewById(R.id.skz_profile_big_avatar);
                        Picasso.with(getSelf().getActivity()).load(mProfile.getAvatarUrl()).into(vAvatar);

                        // Removing the window background leaves only the avatar image visible over
                        // the screen.
                        mAvatarDialog.getWindow().setBackgroundDrawable(null);
                        mAvatarDialog.show();
                    }
                };
                byIdWithClick(mRootView, R.id.skz_profile_avatar, l);
            }

        } else {
            setViz(View.VISIBLE, R.id.skz_profile_avatar_add_btn, R.id.skz_profile_taunt_bar_plus, R.id.skz_profile_username_edit);
            OnClickListener l = new OnClickListener() {
                public void onClick(View v) {
                    if (getActivity() instanceof LanravoActivity) {
                        // Targeting this fragment lets the picker report back through
                        // onPickComplete. Navigation only happens when the host is the activity
                        // type checked above; otherwise the tap does nothing.
                        PickAvatarFragment fragment = PickAvatarFragment.newInstance(R.layout.fragment_edit_profile, R.drawable.bg_app, false);
                        fragment.setTargetFragment(ProfileFragment.this, 0);
                        ((LanravoActivity) getActivity()).navigateTo(fragment);
                    }
                }
            };
            // The avatar and username open the avatar picker as well as the edit button.
            vAvatar.setOnClickListener(l);
            vUsername.setOnClickListener(l);
            byIdWithClick(mRootView, R.id.skz_profile_username_edit, l);
            // Tapping the shoutout bar opens the shoutouts list, under the same host-type check.
            byIdWithClick(mRootView, R.id.skz_profile_taunt_bar, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof LanravoActivity) {
                        ShoutoutsFragment shoutouts = ShoutoutsFragment.newInstance();
                        ((LanravoActivity) getActivity()).navigateTo(shoutouts);
                    }
                }
            });
        }

        // Only show the ticketz layer if profile is of current user, otherwise show 'report player' link
        final RelativeLayout vRelativeLayout = byId(mRootView, R.id.ticketz_layer);

        // Ownership here is judged by case-insensitive username rather than by ID, so "Ana" and
        // "ana" count as the same player and get the tickets layer.
        if (mUser.getUsername().equalsIgnoreCase(mProfile.getUsername())) {
            vRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            vRelativeLayout.setVisibility(View.GONE);

            initReportLink();
        }

        /* Setup Player Stats */
        initRank();
        initTicketz();
        initTrophies();
        initStreak();
        initRecord();
    }

    /**
     * Chooses the league rank to show. It uses the profile's leaderboard info when present, or the
     * stored user's info when the viewer is looking at their own profile. A positive cash rank
     * wins over a practice rank, and with neither the whole rank section is hidden. The header,
     * body and leaderboards button all jump to the leagues tab.
     */
    private void initRank() {
        if (mUser == null) {
            hideRank();
            return;
        }

        LeaderboardInfo leaderboard = null;
        if (mProfile.getLeaderboardInfo() != null) {
            leaderboard = mProfile.getLeaderboardInfo();
        } else if (mUser.getUsername().equalsIgnoreCase(mProfile.getUsername())) {
            leaderboard = mUser.getLeaderboardInfo();
        }
        if (leaderboard == null) {
            setViz(View.GONE, mRankGroup);
            return;
        }
        final TextView vWinnings = byId(mRootView, R.id.skz_leader_winner_user_winnings);
        final TextView vHeaderTitle = byId(mRootView, R.id.skz_profile_rank_header_title);
        int fmt = R.string.skz_leader_winnings_cash_fmt;
        int rank = 0;
        float winnings = 0;

        if (leaderboard.getCashRank() > 0) {
            vHeaderTitle.setText(getString(R.string.skz_profile_pro_league));
            rank = leaderboard.getCashRank();
            winnings = (float) leaderboard.getCashWinnings();
            // Clears the compound drawables on the winnings text for the cash league; the practice
            // branch leaves them as they are.
            vWinnings.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        } else if (leaderboard.getZRank() > 0) {
            vHeaderTitle.setText(getString(R.string.skz_profile_practice_league));
            rank = leaderboard.getZRank();
            winnings = leaderboard.getZWinnings();
            // Practice winnings use their own format string; the cash league keeps the default set
            // above.
            fmt = R.string.skz_leader_winnings_z_fmt;

        } else {
            setViz(View.GONE, mRankGroup);
            return;
        }
        ImageView vMedal = byId(mRootView, R.id.skz_profile_rank_medal);
        TextView vRank = byId(mRootView, R.id.skz_profile_rank_text);
        // Both branches above require a positive rank, so ranks 1 to 4 get a medal image and
        // higher ranks get text. Rank 1 takes the switch's default first-place medal.
        if (rank < 5) {
            int medal = R.drawable.ic_medal_1st_place;
            switch (rank) {
                case 2:
                    medal = R.drawable.ic_medal_2nd_place;
                    break;
                case 3:
                    medal = R.drawable.ic_medal_3rd_place;
                    break;
                case 4:
                    medal = R.drawable.ic_medal_4th_place;
                    break;
            }
            vMedal.setImageResource(medal);
        } else {
            // pos is the digit count of the rank, so both spans cover only the text after the
            // digits. For a place string such as "12TH", pos is 2 and "TH" becomes superscript at
            // a third of the size.
            int pos = Integer.toString(rank).length();
            String s = Leaderboard.getPlaceString(getActivity(), rank).toUpperCase();
            SpannableStringBuilder ssb = new SpannableStringBuilder(s);
            SuperscriptSpan superscriptSpan = new SuperscriptSpan();
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.33F);
            ssb.setSpan(superscriptSpan, pos, ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(relativeSizeSpan, pos, ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vRank.setText(ssb);
        }
        // winnings is a float in both branches, so both format strings must accept a
        // floating-point argument.
        vWinnings.setText(getString(fmt, winnings));
        byIdWithClick(mRootView, R.id.skz_profile_rank_header, new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLeagues();
            }
        });
        byIdWithClick(mRootView, R.id.skz_profile_rank_body, new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLeagues();
            }
        });
        byIdWithClick(mRootView, R.id.skz_profile_view_leaderboards_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLeagues();
            }
        });
    }

    /**
     * Shows the recent match history first. The vs-you toggle is only offered when the viewer is
     * someone else and the head-to-head history holds at least one W, L or D. The listener keeps
     * its own showAllMatches state, starting at true, so the first tap switches to the
     * head-to-head record.
     */
    private void initRecord() {
        final FontTextView title = byId(mRootView, R.id.skz_profile_record_title);
        final ProfileRecordView vRecord = byId(mRootView, R.id.skz_profile_record_view);
        final FontButton vsYouButton = byId(mRootView, R.id.skz_profile_view_vs_you_btn);

        vRecord.setRecord(filterMatchHistory(mProfile.getRecentMatchHistory()));

        // The order of these checks matters: getPvpMatchHistory is null-checked before checkPvp
        // dereferences it.
        if (mUser == null || mProfile == null || mProfile.getId().equals(mUser.getId()) || mProfile.getPvpMatchHistory() == null || !checkPvp()) {
            vsYouButton.setVisibility(View.GONE);
            return;
        }

        vsYouButton.setOnClickListener(new OnClickListener() {

            boolean showAllMatches = true;

            public void onClick(View v) {

                showAllMatches = !showAllMatches;

                if (showAllMatches) {
                    title.setText(R.string.skz_profile_vs_everyone);
                    vsYouButton.setText(R.string.skz_profile_view_vs_you);
                    vRecord.setRecord(filterMatchHistory(mProfile.getRecentMatchHistory()));
                } else {
                    title.setText(R.string.skz_profile_view_vs_you);
                    vsYouButton.setText(R.string.skz_profile_vs_everyone);
                    if (mProfile.getPvpMatchHistory() != null) {
                        vRecord.setRecord(filterMatchHistory(mProfile.getPvpMatchHistory()));
                    }
                }
            }
        });
    }

    /**
     * Makes the report layer visible for another player's profile and underlines the link through
     * its paint. Tapping the link runs the contact flow, so the report form opens only once the
     * viewer's email is present and verified.
     */
    private void initReportLink() {
        LinearLayout reportLayer = byId(mRootView, R.id.report_layer);
        reportLayer.setVisibility(View.VISIBLE);

        TextView vReportPlayer = byId(mRootView, R.id.skz_profile_report_player);
        vReportPlayer.setText(R.string.skz_report_player);
        vReportPlayer.getPaint().setUnderlineText(true);

        byIdWithClick(mRootView, R.id.skz_profile_report_player, new OnClickListener() {
            @Override
            public void onClick(View v) {
                contactLanravo();
            }
        });
    }
    /**
     * String concatenation turns the counts into text; if they are ints, passing them directly to
     * setText would treat them as string resource IDs.
     */
    private void initStreak() {
        TextView vWins = byId(mRootView, R.id.skz_profile_wins);
        TextView vWinStreak = byId(mRootView, R.id.skz_profile_win_streak);
        vWins.setText("" + mProfile.getWins());
        vWinStreak.setText("" + mProfile.getWinStreak());
    }

    /**
     * Hidden when no user is held. Otherwise it binds the progress holder with 0 and null and, on
     * tap, replaces the contents container with the tickets home screen on the back stack, so back
     * returns here.
     */
    private void initTicketz() {
        if (mUser == null) {
            setViz(View.GONE, mTicketzGroup);
        } else {
            final View view = byId(mRootView, R.id.skz_profile_ticketz_group);
            TicketzProgressViewHolder holder = new TicketzProgressViewHolder(view);

            holder.bind(0, null);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   TicketzHomeFragment fragment = new TicketzHomeFragment();

                    getFragmentManager().beginTransaction()
                            .replace(R.id.contents_container, fragment, "ticketz")
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
                            .addToBackStack((String) null)
                            .commit();
                }
            });
        }
    }

    /**
     * Hidden when there is no user or the profile has earned no trophies. Up to four trophy-case
     * image URLs fill the badge slots, and unused slots become INVISIBLE rather than GONE so the
     * row keeps its spacing.
     */
    private void initTrophies() {
        if (mUser == null) {
            setViz(View.GONE, mTrophiesGroup);
            return;
        }

        if (mProfile.getTrophiesEarned() <= 0) {
            setViz(View.GONE, mTrophiesGroup);
            return;
        }

        TextView vProgressText = byId(mRootView, R.id.skz_profile_trophies_progress_text);
        vProgressText.setText(getString(R.string.skz_profile_trophies_progress_text, mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal()));

        int[] imgs = new int[] { R.id.skz_profile_trophy_1, R.id.skz_profile_trophy_2, R.id.skz_profile_trophy_3, R.id.skz_profile_trophy_4 };
        ImageView vBadge;
        String[] trophieCase = mProfile.getTrophyCase();
        for (int i = 0; i < 4; i++) {
            if (trophieCase.length > i) {
                vBadge = byId(mRootView, imgs[i]);
                Timber.d("Loading Trophy: %s", trophieCase[i]);
                Picasso.with(getActivity()).load(trophieCase[i]).into(vBadge);
            } else {
                setViz(View.INVISIBLE, imgs[i]);
            }
        }

        // Float math before the cast avoids integer division: 7 earned of 20 total gives 35, and 1
        // of 3 gives 33.33, truncated to 33.
        int progress = (int) (100.0F * mProfile.getTrophiesEarned() / mProfile.getTrophiesTotal());
        Timber.d("Trophies Progress: %d / %d => %d%%", mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal(), progress);
        ProgressBar vProgress = byId(mRootView, R.id.skz_profile_trophies_progress);
        vProgress.setProgress(progress);
        byIdWithClick(mRootView, R.id.skz_profile_view_trophies_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {

                String id;
                if (mUserId != null) {
                    id = mUserId;
                } else {
                    id = mUser.getId();
                }

                // Another player's ID opens the general trophies screen; your own ID, or no ID
                // argument, opens the trophy home screen. Both receive the chosen ID under
                // ARG_USER_ID.
                if (mUserId != null && !mUserId.equals(mUser.getId())) {
                    GeneralTrophiesFragment fragment = new GeneralTrophiesFragment();
                    fragment.setArguments(new Bundle());
                    fragment.getArguments().putString(ARG_USER_ID, id);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.contents_container, fragment, "trophies")
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
                            .addToBackStack((String) null)
                            .commit();
                } else {

                    TrophyHomeFragment fragment = new TrophyHomeFragment();
                    fragment.setArguments(new Bundle());
                    fragment.getArguments().putString(ARG_USER_ID, id);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.contents_container, fragment, "trophies")
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
                            .addToBackStack((String) null)
                            .commit();
                }
            }
        });
    }

    /**
     * Pops this profile off the back stack before the home activity switches to the leagues tab;
     * with any other host it only logs.
     */
    private void jumpToLeagues() {
        if (getActivity() instanceof HomeActivity) {
            getFragmentManager().popBackStack();
            ((HomeActivity) getActivity()).navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);

        } else {
            Timber.d("getActivity not HomeActivity, cannot navigate to Tab.RANKINGS !!");
        }
    }

    /**
     * The activity is captured when the callback is built, and the toast uses that reference. A
     * failure clears no flag, so a later success of the user request also skips initProfile.
     */
    private Callback<UserProfile> mProfileCallback() {
        final FragmentActivity activity = getActivity();
        return new Callback<UserProfile>() {

            @Override
            public void success(UserProfile profile, Response response) {
                mRequestingProfile = false;
                mProfile = profile;
                // Only the later of the two requests builds the view. When no user request was
                // made, the flag is already false and the view is built here straight away.
                if (!mRequestingUser) {
                    hideProgressModal();
                    initProfile();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressModal();
                Toast.makeText(activity, "Failed to fetch profile!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Also writes the fetched user into the stored preferences, which onAccountSaved,
     * onEmailVerified and the ownership check in initProfile read back.
     */
    private Callback<User> mUserCallback() {
        final FragmentActivity activity = getActivity();
        return new Callback<User>() {

            @Override
            public void success(User user, Response response) {
                mRequestingUser = false;
                mUser = user;
                LanravoUserPreferences.instance(activity).updateUser(mUser);
                if (!mRequestingProfile) {
                    hideProgressModal();
                    initProfile();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressModal();
                Toast.makeText(activity, "Failed to fetch user info!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * With a null ID no arguments are set, so onCreate falls back to the stored user and the
     * current user's own profile is shown.
     */
    public static ProfileFragment newInstance(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        if (userId != null) {
            fragment.setArguments(new Bundle());
            fragment.getArguments().putString(ARG_USER_ID, userId);
        }
        return fragment;
    }

    /**
     * Looks up each ID under mRootView, so it only works after onCreateView; a null or empty list
     * does nothing.
     */
    private void setViz(int visibility, int... viewIds) {
        if (viewIds != null && viewIds.length > 0) {
            View view;
            for (int id : viewIds) {
                view = byId(mRootView, id);
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_profile);
    }

    /**
     * After the account form saves, reloads the user so contactLanravo sees the new email and moves
     * on to the next step.
     */
    @Override
    public void onAccountSaved() {
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        contactLanravo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (NetworkUtils.isNetworkConnected(getActivity())) {
            getUserProfileInfo();
        } else {
            displayNoInternetDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses the full-size avatar dialog, so a click must only reach this handler after
        // that dialog has been created.
        mAvatarDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exactly one of mUserId and mUser is set here. An ID argument leaves mUser null, which
        // makes getUserProfileInfo fetch the user too.
        if (getArguments() != null && getArguments().containsKey(ARG_USER_ID)) {
            mUserId = getArguments().getString(ARG_USER_ID);
        } else {
            mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

        ImageView bg = byId(mRootView, R.id.skz_profile_bg);
        // fit() scales the background to the view's measured size, so Picasso waits for layout
        // before it loads the image.
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);
        return mRootView;
    }

    @Override
    public void onEmailVerified() {
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        contactLanravo();
    }

    @Override
    public void onPause() {
        super.onPause();
        UserUtils.updateUser(getActivity());
    }

    @Override
    public void onPickComplete(User newUser) {
        // Pops the picker and replaces mUser. The header is only touched when a profile is loaded
        // and the new value differs; the avatar branch logs an error whenever it does not reload
        // the image.
        getFragmentManager().popBackStack();
        mUser = newUser;
        if (newUser.getUsername() != null && mProfile != null && !newUser.getUsername().equals(mProfile.getUsername())) {
            TextView vUsername = byId(mRootView, R.id.skz_profile_username);
            vUsername.setText(newUser.getUsername());
        }
        if (newUser.getAvatarUrl() != null && mProfile != null && !newUser.getAvatarUrl().equals(mProfile.getUsername())) {
            ImageView vAvatar = byId(mRootView, R.id.skz_profile_avatar);
            Picasso.with(getActivity()).load(newUser.getAvatarUrl()).into(vAvatar);
        } else {
            Timber.e("Can't set User Avatar!!!");
        }
    }
}
