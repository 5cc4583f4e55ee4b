/*
 * Shows the chosen withdrawal amount read-only and, on confirmation, submits it as a withdrawal
 * transaction. newInstance stores the amount string in the arguments, and onCreate reads it along
 * with the cached user. onCreateView reuses the cash-out layout, disables the amount field and
 * relabels the Next button. The confirm listener either shows WithdrawConfirmationDialog or calls
 * submitWithdrawal, which posts the transaction. On success it refreshes the stored user, clears
 * the back stack and returns home.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.WithdrawConfirmationDialog;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class WithdrawalCompleteFragment extends BaseHomeFragment {
	private static final String ARG_AMOUNT = ".amount";

	private String amount;
	private User user;
	private EditText amountInput;

	public static WithdrawalCompleteFragment newInstance(String amount) {
		WithdrawalCompleteFragment frag = new WithdrawalCompleteFragment();
		frag.setArguments(new Bundle());
		frag.getArguments().putString(ARG_AMOUNT, amount);
		return frag;
	}

	private double availableFunds;

	@Override
	public String getTitle() {
		return getString(R.string.skz_withdrawal_funds);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		amount = getArguments().getString(ARG_AMOUNT);
		user = LanravoUserPreferences.instance(getActivity()).getUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out,
				container, false);

		String test2 = amount;
		TextView currentBalance = (TextView) byId(v,
				R.id.skz_withdrawal_account_balance);
		currentBalance.setText(getString(R.string.skz_withdrawal_format,
				user.getCashBalance()));

		TextView availableBalance = (TextView) byId(v,
				R.id.skz_withdrawal_available_withdrawal);

		// Same rule as the cash-out screen: the cash balance minus the bonus balance, rounded
		// down.
		availableFunds = Math.floor((user.getCashBalance() - user
                .getBonusBalance()));
		availableBalance.setText(getString(R.string.skz_withdrawal_format,
				availableFunds));

		amountInput = (EditText) byId(v, R.id.skz_withdrawal_withdrawal_amount);
		amountInput.setText(test2);
		// The amount was fixed on the earlier screen, so it cannot be edited here.
		amountInput.setEnabled(false);

		byIdWithClick(v, R.id.skz_withdrawal_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewUtils.hideKeyboard(amountInput);
				// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, leaving
				// the whole withdrawal flow.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});

		Button next = (Button) byIdWithClick(v, R.id.skz_withdrawal_next,
				confirmationListener);
		next.setText(R.string.skz_confirmation);

		return v;
	}

	private void submitWithdrawal() {
		Transaction transaction = Transaction.createWithdrawalTransaction(
				Double.parseDouble(getArguments().getString(ARG_AMOUNT)), null);

		// The activity and fragment manager are captured before the request, so the callbacks can
		// still use them after the fragment is detached.
		final FragmentActivity activity = getActivity();
		final FragmentManager fragmentManager = getFragmentManager();
		ProgressModalDialog.show(fragmentManager);
		// A new random UUID is generated on each call and sent with the transaction.
		ApiTransactions.getInstance(activity).payment().createNewTransaction(user.getId(), UUID.randomUUID().toString(),
				transaction, new LanravoCallback<Transaction[]>(activity) {

			@Override
			public void failure(LanravoError lanravoError) {
				ProgressModalDialog.dismiss(fragmentManager);
				final GeneralAlertDialog generalAlertDialog = GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed, false, true);
				generalAlertDialog.show(fragmentManager);
			}

			@Override
			public void success(Transaction[] o) {
				onTransactionCreated(o);
			}

			public void onTransactionCreated(Transaction[] transactions) {
				// If the fragment is no longer added when the response arrives, only the progress
				// modal is dismissed.
				if (activity != null && isAdded()) {

					GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_user_balance_withdrawal_successful,
							false, true, false);

					dialog.show(fragmentManager);

					LanravoModule.updateUser();

					// The progress modal stays open during this user fetch; both outcomes dismiss
					// it, and both can lead home when the activity is a HomeActivity.
					ApiClient.getInstance(activity).user().getUser(new Callback() {
						@Override
						public void success(Object o, Response response) {
							onUserRetrieved((User) o, response);
						}

						@Override
						public void failure(RetrofitError error) {
							ProgressModalDialog.dismiss(fragmentManager);
							if (WithdrawalCompleteFragment.this.isAdded()) {
								placeholderToast(getString(R.string.skz_update_user_info_failed));
							}
							if (activity instanceof HomeActivity) {
								((HomeActivity) activity).navigateHome();
							}
						}

						public void onUserRetrieved(User user, Response response) {
							if (WithdrawalCompleteFragment.this.isAdded()) {
								// The fresh user replaces the cached one before the back stack is
								// cleared and home is shown.
								LanravoUserPreferences.instance(activity).updateUser(user);
								getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								if (activity instanceof HomeActivity) {
									((HomeActivity) activity).navigateHome();
								}
							}
							ProgressModalDialog.dismiss(fragmentManager);
						}
					});


				} else {
					ProgressModalDialog.dismiss(fragmentManager);
				}
			}
		});
	}

	private View.OnClickListener confirmationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Compares the printed bonus balance with "0.0": a zero bonus submits directly, while
			// any other value, such as 5.0, first shows the confirmation dialog with the amount.
			if (!String.valueOf(user.getBonusBalance()).equals("0.0")) {
				showDialog(WithdrawConfirmationDialog.newInstance(amount));
			} else {
				submitWithdrawal();
			}
		}
	};
}
