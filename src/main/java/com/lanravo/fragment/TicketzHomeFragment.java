/*
 * Shows the prize catalog screen: a header with balance and tier progress, a list of prizes, a
 * pulsing hint animation and an overlay that hosts a details fragment. Clicking a prize adds
 * TicketzDetailsFragment on the back stack with this fragment as its target. A successful claim
 * comes back through onTicketzPrizeClaimed, which closes the details, plays a claimed banner,
 * counts the balance down and refetches the user. mIsDetailsShown records whether the overlay is
 * up; it survives recreation through the saved state and decides whether back is consumed.
 */
package com.lanravo.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.User;
import com.lanravo.ticketz.TicketzAdapter;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class TicketzHomeFragment extends RecyclerViewFragment implements TicketzDetailsFragment.TicketzDetailListener,
    TicketzAdapter.OnTicketzPrizeClickListener, BackStackMonitor {

  private static final String ARG_DETAILS_SHOWN = ".detailsShown";
  /**
   * Time in milliseconds the claimed banner stays fully visible before it fades out.
   */
  private static final long CLAIMED_VISIBLE_MILLIS = 5 * 1000;

  private User mUser;
  private LanravoUserPreferences mPrefs;
  private TextView mBalance;
  private ImageView mMyTier;
  private ImageView mNextTier;
  private TextView mEarnMore;
  private ProgressBar mNextProgress;
  private AnimatorSet mAnimation;
  private View mDetailsOverlay;
  /**
   * True from a prize click until removeDetails runs; saved in onSaveInstanceState and restored in
   * onCreateView.
   */
  private boolean mIsDetailsShown;

  private View mClaimedGroup;
  private TextView mClaimedTitle;
  private ImageView mClaimedImage;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPrefs = LanravoUserPreferences.instance(getActivity());
    mUser = mPrefs.getUser();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().setTitle(R.string.skz_ticketz_title);

    final FragmentActivity activity = getActivity();
    // On recreation the adapter is rebuilt from saved state without a network call; otherwise
    // prizes are fetched, and a failed fetch leaves the list without an adapter.
    if (savedInstanceState != null) {
      setAdapter(new TicketzAdapter(activity, savedInstanceState, this));
    } else {
      ApiClient.getInstance(activity).api().getTicketzPrizes(new LanravoCallback<TicketzPrize[]>(activity) {
        @Override public void success(TicketzPrize[] response) {
          setAdapter(new TicketzAdapter(activity, response, TicketzHomeFragment.this));
        }

        @Override public void failure(LanravoError error) {

        }
      });
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.skz_fragment_ticketz_home, container, false);

    ImageView bg = byId(view, R.id.skz_ticketz_bg);
    // fit() scales the background image to the ImageView's measured size.
    Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

    // The info button and the progress bar both open the same info screen in contents_container.
    byIdWithClick(view, R.id.skz_ticketz_info_btn, new View.OnClickListener() {
      @Override public void onClick(View v) {
        TicketzInfoFragment.show(getFragmentManager(), R.id.contents_container);
      }
    });

    byIdWithClick(view, R.id.skz_ticketz_progress_bar, new View.OnClickListener() {
      @Override public void onClick(View v) {
        TicketzInfoFragment.show(getFragmentManager(), R.id.contents_container);
      }
    });

    mBalance = byId(view, R.id.skz_ticketz_balance);
    mMyTier = byId(view, R.id.skz_ticketz_my_tier);
    mNextTier = byId(view, R.id.skz_ticketz_next_tier);
    mNextProgress = byId(view, R.id.skz_profile_ticketz_progressbar);
    mEarnMore = byId(view, R.id.skz_ticketz_earn_more);
    // Needs the header views assigned just above and mUser loaded in onCreate.
    updateHeader();

    setRecyclerView(byId(view, R.id.skz_ticketz_recyclerview));
    getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

    View startLeft = byId(view, R.id.skz_ticketz_start_left);
    View startRight = byId(view, R.id.skz_ticketz_start_right);
    View prizesMarquee = byId(view, R.id.skz_ticketz_prizes_marquee);
    // Each of the three views fades from opaque to clear and back without end; the set is started
    // in onResume and cancelled in onPause.
    ObjectAnimator anim1 = ObjectAnimator.ofFloat(startLeft, "alpha", 1f, 0f);
    ObjectAnimator anim2 = ObjectAnimator.ofFloat(startRight, "alpha", 1f, 0f);
    ObjectAnimator anim3 = ObjectAnimator.ofFloat(prizesMarquee, "alpha", 1f, 0f);

    anim1.setRepeatMode(ObjectAnimator.REVERSE);
    anim1.setRepeatCount(ObjectAnimator.INFINITE);
    anim2.setRepeatMode(ObjectAnimator.REVERSE);
    anim2.setRepeatCount(ObjectAnimator.INFINITE);
    anim3.setRepeatMode(ObjectAnimator.REVERSE);
    anim3.setRepeatCount(ObjectAnimator.INFINITE);

    mAnimation = new AnimatorSet();
    mAnimation.playTogether(anim3, anim1, anim2);
    // 500 ms for each fade direction of all three animators.
    mAnimation.setDuration(500);

    mDetailsOverlay = byId(view, R.id.skz_ticketz_detail_overlay);

    // A restored overlay is made opaque and clickable at once, without the fade used on a click.
    if (savedInstanceState != null) {
      mIsDetailsShown = savedInstanceState.getBoolean(ARG_DETAILS_SHOWN);
      if (mIsDetailsShown) {
        mDetailsOverlay.setClickable(true);
        mDetailsOverlay.setAlpha(1f);
      }
    }

    mClaimedGroup = byId(view, R.id.skz_ticketz_claimed_group);
    mClaimedTitle = byId(view, R.id.skz_ticketz_claimed_prize_title);
    mClaimedImage = byId(view, R.id.skz_ticketz_claimed_prize_image);

    // The tutorial dialog opens on every view creation while hasSeenTicketz is false.
    if (!mPrefs.hasSeenTicketz()) {
      TicketzTutorial1Dialog.show(getFragmentManager());
    }
    return view;
  }

  /**
   * Goal minus balance over 1000, floored: goal 25000 and balance 12300 give 12, shown as "EARN
   * 12K MORE FOR".
   */
  private int getTicketzProgress(User.TicketzInfo info) {
    return (int) Math.floor((info.getGoal() - info.getBalance()) / 1000);
  }

  private void updateHeader() {
    User.TicketzInfo info = mUser.getTicketzInfo();
    mBalance.setText(getString(R.string.skz_ticketz_balance_fmt, info.getBalance()));
    mMyTier.setImageResource(ViewUtils.getTierImage(info.getMultiplier()));
    mNextTier.setImageResource(ViewUtils.getTierImage(info.getNextMultiplier()));

    // A next multiplier of 0 hides the next-tier icon, and the earn-more text below is then left
    // unchanged.
    if (info.getNextMultiplier() == 0) {
      mNextTier.setVisibility(View.GONE);
    }

    // The float cast keeps the fraction: progress 3000 over goal 12000 is 0.25, shown as 25 on the
    // bar.
    float ratio = info.getProgress() / (float) info.getGoal();
    mNextProgress.setProgress((int) (ratio * 100));

    if (info.getNextMultiplier() != 0) {
      mEarnMore.setText("EARN " + getTicketzProgress(info) + "K MORE FOR");
    }
  }

  @Override public void onPause() {
    super.onPause();
    mAnimation.cancel();
  }

  @Override public void onResume() {
    super.onResume();
    mAnimation.start();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(ARG_DETAILS_SHOWN, mIsDetailsShown);
  }

  /**
   * removeDetails pops the details off the back stack, the banner fades in while the list fades
   * out, and after the banner has shown for CLAIMED_VISIBLE_MILLIS it fades away. The list returns
   * 300 ms later, and the pulsing stars stop once the banner is gone.
   */
  @Override public void onTicketzPrizeClaimed(TicketzPrize prize) {
    removeDetails();
    final ObjectAnimator prizeAnim = ObjectAnimator.ofFloat(byId(mClaimedGroup, R.id.skz_ticketz_claimed_prize_stars),
        "alpha", 1f, 0f);
    prizeAnim.setRepeatMode(ObjectAnimator.REVERSE);
    prizeAnim.setRepeatCount(ObjectAnimator.INFINITE);
    prizeAnim.start();
    mClaimedGroup.setVisibility(View.VISIBLE);
    mClaimedTitle.setText(prize.getTitle());
    Picasso.with(getActivity()).load(prize.getImageUrl()).into(mClaimedImage);
    mClaimedGroup.setAlpha(0);
    mClaimedGroup.animate().alpha(1f).setStartDelay(1).setListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        getRecyclerView().animate()
            .alpha(1f)
            .setStartDelay(CLAIMED_VISIBLE_MILLIS + 300)
            .start();
        mClaimedGroup.animate().alpha(0f).setStartDelay(CLAIMED_VISIBLE_MILLIS)
            .setListener(new AnimatorListenerAdapter() {
              @Override public void onAnimationEnd(Animator animation) {
                mClaimedGroup.setVisibility(View.GONE);
                prizeAnim.cancel();
              }
            })
            .start();
      }
    })
        .start();
    getRecyclerView().animate().alpha(0f).setStartDelay(1).start();

    // Counts the shown balance down over three seconds, for example from 2000 to 1500 for a prize
    // costing 500; the values are cast to int.
    ValueAnimator valueAnimation = ValueAnimator.ofInt((int) mUser.getTicketzInfo().getBalance(),
        (int) (mUser.getTicketzInfo().getBalance() - prize.getTicketzCost()));
    valueAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // The animation can outlive the fragment, and getString needs it attached.
        if (isAdded()) {
          int newBalance = (Integer) animation.getAnimatedValue();
          mBalance.setText(getString(R.string.skz_ticketz_balance_fmt, newBalance));
        }
      }
    });
    valueAnimation.setDuration(3000).start();

    // Refetches the user so the header reflects the server's balance and tier after the claim.
    // Preferences are updated even when detached; the header is redrawn only while added.
    ApiClient.getInstance(getActivity()).user().getUser(new Callback() {
      @Override public void success(Object response, Response response2) {
        mUser = (User) response;
        mPrefs.updateUser(mUser);
        if (isAdded()) {
          updateHeader();
        }
      }

      @Override public void failure(RetrofitError error) {

      }
    });
  }

  @Override public void onTicketzPrizeClicked(TicketzPrize prize) {
    TicketzDetailsFragment fragment = TicketzDetailsFragment.newInstance(prize);
    fragment.setTargetFragment(this, 0);
    // Enter slides up, exit and pop enter do nothing, and pop exit slides down, so popping the
    // "prize" entry slides the sheet away.
    getFragmentManager().beginTransaction().setCustomAnimations(
        R.anim.slide_in_up, R.anim.none, R.anim.none,
        R.anim.slide_out_down)
        .add(R.id.skz_ticketz_detail_container, fragment, "prize")
        .addToBackStack("prize")
        .commit();
    mDetailsOverlay.animate().alpha(1f).start();
    // A clickable overlay takes the touches, so taps do not reach the list behind it.
    mDetailsOverlay.setClickable(true);
    mIsDetailsShown = true;
  }

  private void removeDetails() {
    // Pops the top back-stack entry, which is the "prize" transaction added in
    // onTicketzPrizeClicked.
    getFragmentManager().popBackStack();
    mDetailsOverlay.animate().alpha(0f).start();
    mDetailsOverlay.setClickable(false);
    mIsDetailsShown = false;
  }

  /**
   * Returns true when back was used to close the details and false to let the caller handle it.
   */
  @Override public boolean onBackPressed() {
    if (mIsDetailsShown) {
      removeDetails();
      return true;
    }
    return false;
  }
}
