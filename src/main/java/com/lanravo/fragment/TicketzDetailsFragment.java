/*
 * Shows one prize's details and claims it once a chain of prerequisites holds. makeTicketzPurchase
 * is the single entry point: each failed check opens a dialog that targets this fragment, and that
 * dialog's callback (ageIsOver18, onAccountSaved, onEmailVerified) calls makeTicketzPurchase
 * again. The checks therefore re-run from the top until all pass and the claim transaction is
 * sent. The prize arrives through the arguments, and the target fragment, if it implements
 * TicketzDetailListener, is told when a claim succeeds.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.ticketz.TicketzViewHolder;
import com.lanravo.util.LanravoUserPreferences;

import java.util.UUID;

import retrofit.LanravoError;

public class TicketzDetailsFragment extends BaseLanravoFragment implements CaptureAgeFragment.AgeListener,
    CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {
  /**
   * Arguments key under which newInstance stores the parcelable prize and onCreate reads it back.
   */
  private static final String ARG_PRIZE = ".prize";

  /**
   * Implemented by the target fragment to learn that a claim succeeded, for example to close this
   * sheet.
   */
  public interface TicketzDetailListener {
    public void onTicketzPrizeClaimed(TicketzPrize prize);
  }

  private TicketzPrize mPrize;
  private TicketzDetailListener mListener;
  private LanravoUserPreferences mPrefs;
  private User mUser;

  /**
   * Checks run in a fixed order: birth date set, email present, email verified, then enough
   * balance, and only then is the transaction sent. The user is re-read from preferences on each
   * call so changes saved by the prerequisite dialogs are seen on the retry.
   */
  private void makeTicketzPurchase() {
    mUser = mPrefs.getUser();
    if (!mPrefs.hasSetBirthDate()) {
      CaptureAgeFragment dialog = CaptureAgeFragment.newInstance();
      dialog.setTargetFragment(this, 0);
      showDialog(dialog);
    } else if (TextUtils.isEmpty(mUser.getEmail())) {
      CaptureEmailFragment captureEmail = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
      captureEmail.setTargetFragment(this, 0);
      showDialog(captureEmail);
    } else if (!mUser.isEmailVerified()) {
      VerifyEmailDialog verifyEmail = new VerifyEmailDialog();
      verifyEmail.setTargetFragment(this, 0);
      showDialog(verifyEmail);
    } else if (mPrize.getTicketzCost() > mUser.getTicketzInfo().getBalance()) {
      GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
        @Override public void onDialogPositiveClick(DialogFragment dialog) {
          // Positive click re-runs the whole chain, which reaches the transaction only if the
          // stored balance now covers the cost.
          makeTicketzPurchase();
        }

        @Override public void onDialogNegativeClick(DialogFragment dialog) {
        }
      };

      GeneralAlertDialog.newInstance(R.string.skz_integration_not_enough_ticketz, true, true, listener).show(
          getFragmentManager());
    } else {
      showProgressModal();
      Transaction transaction = Transaction.createClaimTicketzPrize(mPrize);
      // A new random UUID is generated on every call, so each retry sends a different one
      // alongside the user id and transaction.
      ApiTransactions.getInstance(getActivity()).payment()
          .createNewTransaction(mUser.getId(), UUID.randomUUID().toString(), transaction,
              new LanravoCallback<Transaction[]>(getActivity()) {
                @Override public void success(Transaction[] response) {
                  hideProgressModal();
                  // mListener stays null when the target fragment did not implement the listener
                  // interface, so success then only hides the progress modal.
                  if (mListener != null) {
                    mListener.onTicketzPrizeClaimed(mPrize);
                  }
                }

                @Override public void failure(LanravoError error) {
                  // Failure does not notify mListener; it registers a listener on
                  // GeneralAlertDialog whose positive click retries the claim, then hides the
                  // progress modal.
                  GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override public void onDialogPositiveClick(DialogFragment dialog) {
                      makeTicketzPurchase();
                    }

                    @Override public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                  });
                  hideProgressModal();
                }
              });
    }
  }

  public static TicketzDetailsFragment newInstance(TicketzPrize prize) {
    TicketzDetailsFragment fragment = new TicketzDetailsFragment();
    // The argument bundle is created first so the prize can be put into it through getArguments.
    fragment.setArguments(new Bundle());
    fragment.getArguments().putParcelable(ARG_PRIZE, prize);
    return fragment;
  }

  @Override public void ageIsOver18() {
    makeTicketzPurchase();
  }

  @Override public void onAccountSaved() {
    makeTicketzPurchase();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A prize is expected under ARG_PRIZE, which newInstance always stores.
    mPrize = getArguments().getParcelable(ARG_PRIZE);
    mPrefs = LanravoUserPreferences.instance(getActivity());
    mUser = mPrefs.getUser();
    // The caller sets the target fragment before adding this one, and the listener is captured
    // once here.
    if (getTargetFragment() instanceof TicketzDetailListener) {
      mListener = (TicketzDetailListener) getTargetFragment();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.skz_ticketz_prize_item_details, container, false);
    TicketzViewHolder.bind(new TicketzViewHolder.CardHolder(view), mPrize);
    // The email row appears only for a verified address; otherwise the whole group is removed from
    // layout.
    if (mUser.isEmailVerified()) {
      TextView email = byId(view, R.id.skz_ticketz_details_email);
      email.setText(mUser.getEmail());
    } else {
      byId(view, R.id.skz_ticketz_details_email_group).setVisibility(View.GONE);
    }
    ((TextView) byId(view, R.id.skz_ticketz_detail_copy_header)).setText(mPrize.getSubtitle());
    TextView description = byId(view, R.id.skz_ticketz_detail_copy_description);
    description.setText(mPrize.getDescription());
    // ScrollingMovementMethod lets a long description scroll inside its TextView.
    description.setMovementMethod(new ScrollingMovementMethod());
    byIdWithClick(view, R.id.skz_ticketz_details_close, new View.OnClickListener() {
      @Override public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });
    byIdWithClick(view, R.id.skz_ticketz_confirm_btn, mConfirmClickListener);
    return view;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Clears the target reference once the view is gone; mListener, captured in onCreate, is held
    // separately.
    setTargetFragment(null, 0);
  }

  private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      makeTicketzPurchase();
    }
  };

  @Override public void onEmailVerified() {
    makeTicketzPurchase();
  }
}
