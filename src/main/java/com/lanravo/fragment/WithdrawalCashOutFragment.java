/*
 * Lets the user enter a withdrawal amount, checks it while it is typed and passes it on to the
 * next withdrawal screen. onCreateView sets the withdrawable funds to the cash balance minus the
 * bonus balance, rounded down. It fills the balance labels and attaches a DecimalInputTextWatcher
 * to the amount field. The watcher shares the fragment's fields: it rejects malformed text, stores
 * the whole-dollar amount, limits it to the available funds and enables or greys out Next. The
 * Next listener then reads that amount and shows a fee notice, shows an error dialog or calls
 * continueWithdrawal.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WithdrawalCashOutFragment extends BaseHomeFragment {
	private EditText mAmountInput;
	/**
	 * Whole dollars only, because the watcher truncates the typed value with an int cast, so 12.75
	 * is stored as 12.
	 */
	private Integer mWithdrawalAmount;
	private User mUser;
	private DecimalInputTextWatcher textWatcher;
	private double mAvailableFunds;
	/**
	 * Greyed out (alpha .5) and made unclickable whenever the amount is empty, zero or starts with
	 * a dot.
	 */
	private Button mNextButton;

	/**
	 * Undoes any edit that breaks the decimal format by putting back the text and cursor saved in
	 * beforeTextChanged.
	 */
	public class DecimalInputTextWatcher implements TextWatcher {
		// Watched input field
		private EditText mEditText;

		// Max decimal digits
		private int mDigitsAfterDot;

		// Backup last value
		private String mPreviousValue;

		// Cursor position before the last change
		private int mCursorPosition;

		// Set while the previous value is being restored, so that change is skipped
		private boolean mRestoringPreviousValueFlag;

		// Constructor, initialize the member variables
		public DecimalInputTextWatcher(EditText editText, int digitsAfterDot) {
			this.mDigitsAfterDot = digitsAfterDot;
			this.mEditText = editText;
			mPreviousValue = "";
			mRestoringPreviousValueFlag = false;
		}

		/**
		 * Compliance with the regular expression format
		 */
		private boolean isValid(String str) {
			// Accepts digits with an optional dot and at most mDigitsAfterDot decimals, an empty
			// string, or a lone dot; with 2 digits, "12.34" passes and "12.345" is rejected.
			Pattern pattern = Pattern.compile("[0-9]*((\\.[0-9]{0,"
					+ mDigitsAfterDot + "})?)||(\\.)?");
			Matcher matcher = pattern.matcher(str);
			if (matcher.matches()) {
				return true;
			}
			return false;
		}

		/**
		 * Restores the previous text and cursor position
		 */
		private void restorePreviousValue() {
			// setText fires this watcher again; the flag set by the caller keeps that nested pass
			// from overwriting the backup or validating again.
			mEditText.setText(mPreviousValue);
			mEditText.setSelection(mCursorPosition);
		}

		/**
		 * Implement TextWatcher interface method
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (!mRestoringPreviousValueFlag) {
				if (!isValid(s.toString())) {
					// Set before restoring, so the nested afterTextChanged run caused by setText
					// clears the flag instead of repeating the checks.
					mRestoringPreviousValueFlag = true;
					restorePreviousValue();
				} else if (mAmountInput.getText().toString().length() != 0) {
					// Text that begins with a dot, such as ".5", falls through to the else branch
					// and disables Next.
					if (mAmountInput.getText().charAt(0) != '.'
							|| (mAmountInput.getText().charAt(0) == '.' && mAmountInput
									.getText().toString().equals(""))) {
						String string = mAmountInput.getText().toString();
						// parseDouble followed by an int cast drops the fraction: "9.99" becomes
						// 9, so any entry below 1 counts as zero.
						mWithdrawalAmount = (int) Double.parseDouble(string
								.toString());

						if ((mWithdrawalAmount == 0)) {
							mNextButton.setClickable(false);
							mNextButton.setAlpha(.5f);
						} else {

							// Example: with 40.0 available, typing 55 lowers the amount to 40 and
							// rewrites the field as the funds formatted by skz_withdrawal_format2.
							if ((mWithdrawalAmount > mAvailableFunds)) {
								mWithdrawalAmount = (int) mAvailableFunds;
								// The listener is detached so the programmatic setText does not
								// re-enter this method, and it is attached again afterwards.
								mAmountInput.removeTextChangedListener(textWatcher);
								mAmountInput.setText(getString(
										R.string.skz_withdrawal_format2,
										mAvailableFunds));
								String string2 = mAmountInput.getText()
										.toString();
								// Puts the cursor three characters before the end of the
								// reformatted text.
								mAmountInput.setSelection(string2.length() - 3);
								mAmountInput.addTextChangedListener(textWatcher);
								mNextButton.setClickable(true);
								mNextButton.setAlpha(1f);
							} else {
								mNextButton.setClickable(true);
								mNextButton.setAlpha(1f);
							}
						}
					} else {
						mNextButton.setClickable(false);
						mNextButton.setAlpha(.5f);
					}
				} else {
					mNextButton.setClickable(false);
					mNextButton.setAlpha(.5f);
				}

			} else {
				// This is the nested pass caused by restorePreviousValue; clearing the flag
				// re-arms validation for the next real edit.
				mRestoringPreviousValueFlag = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (!mRestoringPreviousValueFlag) {
				// Saved on each edit so that an invalid change can be undone in afterTextChanged.
				mPreviousValue = s.toString();
				mCursorPosition = mEditText.getSelectionStart();
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.skz_withdrawal_funds);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = LanravoUserPreferences.instance(getActivity()).getUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		showProgressModal();

		View v = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out,
				container, false);

		TextView currentBalance = (TextView) byId(v,
				R.id.skz_withdrawal_account_balance);
		currentBalance.setText(getString(R.string.skz_withdrawal_format,
				mUser.getCashBalance()));

		TextView availableBalance = (TextView) byId(v,
				R.id.skz_withdrawal_available_withdrawal);

		// Example: a cash balance of 25.80 and a bonus of 5.00 give floor(20.80) = 20.0.
		mAvailableFunds = Math.floor((mUser.getCashBalance() - mUser
                .getBonusBalance()));
		mWithdrawalAmount = 0;
		availableBalance.setText(getString(R.string.skz_withdrawal_format,
				mAvailableFunds));

		mAmountInput = (EditText) byId(v, R.id.skz_withdrawal_withdrawal_amount);
		// The watcher is attached only after this seed text is set, so the text is not validated;
		// Next is disabled further down.
		mAmountInput.setText(getString(R.string.skz_withdrawal_format2,
                (float) mWithdrawalAmount));
		textWatcher = new DecimalInputTextWatcher(mAmountInput, 2);
		mAmountInput.addTextChangedListener(textWatcher);
		mAmountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {

				// Only logs the Done action; returning false leaves the default keyboard handling
				// in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Timber.d("DONE");
				}
				return false;
			}
		});

		byIdWithClick(v, R.id.skz_withdrawal_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.hideKeyboard(mAmountInput);
						getActivity().onBackPressed();
					}
				});

		mNextButton = (Button) byIdWithClick(v, R.id.skz_withdrawal_next,
				mNextListener);
		mNextButton.setClickable(false);
		mNextButton.setAlpha(.5f);

		// Hides the progress modal opened above after a fixed 500 ms delay, not when any loading
		// finishes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				hideProgressModal();
			}
		}, 500);

		return v;
	}

	private View.OnClickListener mNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewUtils.hideKeyboard(mAmountInput);

			// Because the amount is whole dollars, 0 and 1 get the invalid-amount dialog, 2 to 9
			// get the fee notice whose Okay continues, and 10 or more continue at once.
			if ((mWithdrawalAmount > 1.5f)) {
				if ((mWithdrawalAmount < 10.0f)) {
					GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
							"Withdrawal Fee",
							"A $1.50 processing fee will be charged for withdrawals below $10.00",
							"Okay");
					dialog.setShowCancelButton(true);

					dialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {

						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							continueWithdrawal();
						}

						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {
						}
					});

					dialog.show(getFragmentManager());
				} else {
					continueWithdrawal();
				}
			} else {
				GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
						"Invalid Amount",
						"You cannot withdraw that amount", "Okay");
				dialog.setShowCancelButton(false);

				dialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {

					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {

					}

					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {
					}
				});

				dialog.show(getFragmentManager());
			}
		}
	};

	private void continueWithdrawal() {
		// The amount is rewritten with skz_withdrawal_format, and that field text, not the
		// integer, is what the next fragment receives.
		Timber.d("Withdrawal Amount: $%.2f", (float)mWithdrawalAmount);
		mAmountInput.setText(getString(
				R.string.skz_withdrawal_format, (float)mWithdrawalAmount));
		navigateTo(WithdrawalPersonalInfoFragment
				.newInstance(mAmountInput.getText().toString()));
	}

}
