/*
 * Runs the deposit screen: it shows the chosen offer, the current balance and the resulting
 * balance, then takes payment by a stored card, a newly typed card or PayPal. Arguments are read
 * in onCreate and the summary is built in onCreateView, with an animated promo row when a promo
 * code is present. Card entry passes from the number watcher to showAdditionalCreditCardInputs,
 * then finishInput, then completeCreditCardInput, which stores mDepositTransaction and enables
 * submit. The PayPal result instead builds and submits its transaction straight from
 * onActivityResult. Both submit paths send the requestTransactionId made once in onCreate, and
 * success opens DepositConfirmFragment and refreshes the stored user.
 */
package com.lanravo.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.PromoCode;
import com.lanravo.model.Store;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements BackStackMonitor so that a back press first closes an open card form and only leaves
 * the screen when no form is showing.
 */
public class DepositFragment extends BaseHomeFragment implements BackStackMonitor {

	/**
	 * Bundle keys for the four factory arguments; onCreate reads them back with the same keys.
	 */
	private static final String ARG_OFFER = ".offer";
	private static final String ARG_PROMO = ".promo";
	private static final String ARG_CARD = ".storedCard";
	private static final String ARG_PAYPAL = ".paypal";

	/**
	 * Once the zip field holds this many characters, its watcher calls finishInput without waiting
	 * for an editor action.
	 */
	private static final int MAX_ZIP_CDOE_LENGTH = 10;

	private User mUser;
	private Store.Offer mOffer;
	private PromoCode mPromo;
	private Store.StoredCard mStoredCard;
	private Store.PayPal mPayPal;
	/**
	 * Set by completeCreditCardInput or onActivityResult and read by submitDeposit; the submit
	 * button only gets a listener inside completeCreditCardInput, so a tap never submits before
	 * this is assigned.
	 */
	private Transaction mDepositTransaction;
	/**
	 * Balance plus offer amount plus bonus, before any promo; the promo count-up animation starts
	 * from this value.
	 */
	private float mTotal;

	/**
	 * Full card number with spaces removed, captured once it passes the checks; null until then,
	 * and showCardLogo uses non-null to tell that the field now holds only the last four digits.
	 */
	private String mCreditCardNumber;
	/**
	 * True while the card entry group is visible; showCreditCardInput, completeCreditCardInput and
	 * onBackPressed keep it in step with that visibility.
	 */
	private boolean mCreditCardInputShown;
	private CreditCardViewHolder mCreditCardViewHolder;
	private ViewGroup mCreditStoredGroup, mCreditInputGroup;
	private ViewGroup mDepositTypeButtons;
	private EditText cardZipInput;
	private ViewGroup cardZipMenu;

	private ViewTreeObserver mObserver;
	private View mGroupPromo, mGroupCurrent, mGroupDeposit, mGroupNewBalance;
	private TextView mNewBalance, mPromoLabel, mPromoAmount;
	private Button mSubmit;
	
	private ProofOfPayment mPayPalProof;
	/**
	 * Made once per fragment instance, so every submit, including retries from the failure dialog
	 * and the PayPal path, sends the same id.
	 */
	private String requestTransactionId;
	
	private LanravoUserPreferences prefs;

	/**
	 * The offer and PayPal values are always stored; the promo and card are stored only when
	 * non-null, so getParcelable returns null for them later. onCreate calls
	 * mPayPal.getServiceIntent, so the PayPal argument has to be non-null.
	 */
	public static DepositFragment newInstance(Store.Offer offer, PromoCode promoCode, Store.StoredCard storedCard, Store.PayPal paypal) {
		DepositFragment fragment = new DepositFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		args.putParcelable(ARG_OFFER, offer);
		if (promoCode != null) {
			args.putParcelable(ARG_PROMO, promoCode);
		}
		if(storedCard != null) {
			args.putParcelable(ARG_CARD, storedCard);
		}
		args.putParcelable(ARG_PAYPAL, paypal);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = LanravoUserPreferences.instance(getActivity()).getUser();
		prefs = LanravoUserPreferences.instance(getActivity());

		mOffer = getArguments().getParcelable(ARG_OFFER);
		mPromo = getArguments().getParcelable(ARG_PROMO);
		mStoredCard = getArguments().getParcelable(ARG_CARD);
		mPayPal = getArguments().getParcelable(ARG_PAYPAL);

		// Starts the PayPal SDK service; onDestroy stops it with the same intent.
		getActivity().startService(mPayPal.getServiceIntent(getActivity()));
		requestTransactionId = UUID.randomUUID().toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.skz_fragment_deposit, container, false);

		TextView cashAmount = byId(view, R.id.skz_deposit_cash_amount);
		cashAmount.setText(getString(R.string.skz_cash_deposit_format, mOffer.getAmount()));

		TextView cashBonus = byId(view, R.id.skz_deposit_bonus_amount);
		TextView bonusLabel = byId(view, R.id.skz_deposit_plus_bonus_label);
		// With a bonus, the label is styled from its first "+" to its end in the condensed font at
		// 14 sp; without one, the bonus views are hidden and the cash amount is centred in its
		// parent.
		if (mOffer.getBonus() > 0f) {
			cashBonus.setText(getString(R.string.skz_cash_bonus_format, mOffer.getBonus()));
			String bonusLabelText = bonusLabel.getText().toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(bonusLabelText);
			Typeface neueBlackCond = FontManager.instance(getActivity()).getFont(getString(R.string.skz_neue_black_cond));
			int startOfPlus = bonusLabelText.indexOf("+");
			int endOfText = bonusLabelText.length();
			sb.setSpan(new FontManager.AssetTypefaceSpan(neueBlackCond), startOfPlus, endOfText, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new AbsoluteSizeSpan(14, true), startOfPlus, endOfText, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			bonusLabel.setText(sb);
		} else {
			cashBonus.setVisibility(View.GONE);
			View bonusPlus = byId(view, R.id.skz_deposit_bonus_plus_sign);
			bonusPlus.setVisibility(View.GONE);
			RelativeLayout.LayoutParams cashAmountParams = (RelativeLayout.LayoutParams) cashAmount.getLayoutParams();
			cashAmountParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			cashAmount.setLayoutParams(cashAmountParams);
			bonusLabel.setText(R.string.skz_deposit_only);
		}

		TextView currentBalance = byId(view, R.id.skz_deposit_current_balance);
		currentBalance.setText(getString(R.string.skz_deposit_format, mUser.getCashBalance()));
		TextView depositAmount = byId(view, R.id.skz_deposit_deposit_amount);
		// With amount 20, bonus 5 and balance 10, the deposit shows 25 and the new balance and
		// mTotal are 35.
		float deposit = mOffer.getAmount() + mOffer.getBonus();
		depositAmount.setText(getString(R.string.skz_deposit_format, deposit));
		float depositPlusCurrent = (float) mUser.getCashBalance() + mOffer.getAmount() + mOffer.getBonus();
		mTotal = depositPlusCurrent;

		mNewBalance = byId(view, R.id.skz_deposit_new_balance);
		mNewBalance.setText(getString(R.string.skz_deposit_format, depositPlusCurrent));

		mDepositTypeButtons = byId(view, R.id.skz_deposit_type_buttons);
		mCreditStoredGroup = byId(view, R.id.skz_credit_card_stored_group);
		mCreditInputGroup = byId(view, R.id.skz_credit_card_input_group);
		cardZipMenu = (ViewGroup) byId(view, R.id.skz_credit_card_zip_llmenu);

		//The zip code field can switch between a letter keyboard and a number keypad.
		byIdWithClick(view, R.id.skz_credit_card_zip_keyboard_letters, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cardZipInput != null) {
					cardZipInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				}
			}
		});
		
		byIdWithClick(view, R.id.skz_credit_card_zip_keyboard_numbers, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cardZipInput != null) {
					cardZipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
		});
		
		// Must run after mCreditInputGroup and cardZipMenu are found, because the view holder and
		// the zip focus listener use them.
		setupCreditCardInput();
		
		byIdWithClick(view, R.id.skz_deposit_btn_credit_card, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreditCardInput();
			}
		});

		// Charges only the offer amount, not the bonus, in USD as an immediate sale; the result
		// arrives in onActivityResult.
		byIdWithClick(view, R.id.skz_deposit_btn_paypal, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BigDecimal amount = new BigDecimal(mOffer.getAmount());
				PayPalPayment payment = new PayPalPayment(amount, "USD", "deposit", PayPalPayment.PAYMENT_INTENT_SALE);
				
				Intent intent = new Intent(getActivity(), PaymentActivity.class);
				intent.putExtra(com.paypal.android.sdk.payments.PayPalService.EXTRA_PAYPAL_CONFIGURATION, mPayPal.getConfiguration());
				intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
				startActivityForResult(intent, 0);
			}
		});

		// Looked up before the stored-card branch because completeCreditCardInput enables this
		// button and attaches its listener.
		mSubmit = byId(view, R.id.skz_btn_deposit_submit);

		// A valid stored card skips the form entirely: the transaction carries only the offer id
		// and promo, and submit is ready at once.
		if (mStoredCard != null && mStoredCard.isValid()) {
			String promo = null;
			if (mPromo != null) {
				promo = mPromo.getCode();
			}
			completeCreditCardInput(Transaction.createCreditDepositUsingStoredInfo(mOffer.getId(), promo));
		}

		final View root = byId(view, R.id.skz_deposit_root);
		if (mPromo != null) {
			mPromoLabel = byId(view, R.id.skz_deposit_promo_label);
			mPromoAmount = byId(view, R.id.skz_deposit_promo_amount);
			mGroupPromo = byId(view, R.id.skz_deposit_promo_group);
			mGroupCurrent = byId(view, R.id.skz_deposit_current_balance_group);
			mGroupDeposit = byId(view, R.id.skz_deposit_deposit_amount_group);
			mGroupNewBalance = byId(view, R.id.skz_deposit_new_balance_group);

			mPromoLabel.setText(getString(R.string.skz_deposit_promo_fmt, mPromo.getCode()));
			// A percent promo takes that share of the offer amount, so 10 on an offer of 20 gives
			// 2; a non-percent promo gives its amount as is, so 5 gives 5.
			final float discount = (float) (mPromo.getAmount() * (mPromo.isPercent()?mOffer.getAmount()/100f:1f));
			mPromoAmount.setText(getString(R.string.skz_deposit_format, discount));
			mGroupPromo.setVisibility(View.VISIBLE);

			// Waits for the first draw in which the promo group has a non-zero size, removes
			// itself, and only then measures positions for the slide-in. It returns false on every
			// call, and by the framework contract that cancels the drawing pass it is called for.
			mObserver = container.getViewTreeObserver();
			mObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (mObserver.isAlive() && mGroupPromo.getWidth() != 0 && mGroupPromo.getHeight() != 0) {
						mObserver.removeOnPreDrawListener(this);

						int[] location = new int[2];
						mGroupPromo.getLocationInWindow(location);
						// Translating by minus the group's bottom edge in window coordinates puts
						// it just above the window, so with a top of 400 and height of 60 it
						// starts at -460 and slides down to 0.
						int promoTop = location[1] + mGroupPromo.getHeight();
						mGroupPromo.setTranslationY(-promoTop);
						List<Animator> animatorList = new ArrayList<Animator>();

						ObjectAnimator promoGroupAnimator = ObjectAnimator.ofFloat(mGroupPromo, "translationY", -promoTop, 0f);
						promoGroupAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								// Invalidates the root each frame so the area the promo group
								// moves through is redrawn.
								root.invalidate();
							}
						});
						animatorList.add(promoGroupAnimator);

						// The gap between the promo row and the current-balance row; with tops of
						// 300 and 360 the three lower rows start 60 px higher, in the promo slot,
						// and slide down together as the promo enters.
						int yDiff = mGroupCurrent.getTop() - mGroupPromo.getTop();

						ObjectAnimator currentGroupAnimator = ObjectAnimator.ofFloat(mGroupCurrent, "translationY", -yDiff, 0f);
						animatorList.add(currentGroupAnimator);

						ObjectAnimator depositGroupAnimator = ObjectAnimator.ofFloat(mGroupDeposit, "translationY", -yDiff, 0f);
						animatorList.add(depositGroupAnimator);

						ObjectAnimator newBalanceAnimator = ObjectAnimator.ofFloat(mGroupNewBalance, "translationY", -yDiff, 0f);
						animatorList.add(newBalanceAnimator);

						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.setInterpolator(new DecelerateInterpolator());
						animatorSet.playTogether(animatorList);
						// The group slide runs for 1500 ms with deceleration; only when it ends
						// does the new balance count up from mTotal to mTotal plus the discount
						// over another 1500 ms. mTotal itself is not changed.
						animatorSet.setDuration(1500);
						animatorSet.addListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animation) {
								ValueAnimator amountAnimator = ValueAnimator.ofFloat(mTotal, mTotal + discount);
								amountAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										mNewBalance.setText(getString(R.string.skz_deposit_format, animation.getAnimatedValue()));
									}
								});
								amountAnimator.setDuration(1500);
								amountAnimator.start();
							}
						});
						animatorSet.start();
					}
					return false;
				}
			});

		}

		return view;
	}

	/**
	 * Returns true only when the text parses to 0, such as "0", "00" or "000". Integer.parseInt
	 * throws on empty or non-numeric text, so finishInput tests isEmpty before calling it.
	 */
	private boolean checkForZeroInput(String value){ 
		int intVal = Integer.parseInt(value);
		
		if(intVal == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Wires the card form: the number field formats and validates itself, then focus moves month
	 * to year to CVV to zip, and the zip field's length or editor action triggers finishInput.
	 */
	private void setupCreditCardInput() {
		mCreditCardViewHolder = new CreditCardViewHolder(mCreditInputGroup);
		
		final EditText cardNumberInput = mCreditCardViewHolder.cardNumber;
        final EditText zipInput = mCreditCardViewHolder.zip;
		// Kept in a field so the letter and number keyboard toggles in onCreateView can switch
		// this field's input type.
		cardZipInput = zipInput;
		final EditText cvvInput = mCreditCardViewHolder.cvv;
		final EditText expireMonthInput = mCreditCardViewHolder.expireMonth;
		final EditText expireYearInput = mCreditCardViewHolder.expireYear;
		final CheckBox saveInfoCheck = mCreditCardViewHolder.saveInfo;
        
		cardNumberInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
			// Returns true only for a leading 4, or a leading 5 whose second digit is 1 to 5,
			// setting the matching logo; any other prefix clears the logo. "53..." shows the
			// Mastercard logo, while "56..." clears it.
			private boolean showCardLogo(String cardNumber) {
				if (cardNumber == null) {
					return false;
				}

				// After showAdditionalCreditCardInputs puts the last four back into the field,
				// this returns false without touching the logo, so those four digits are not
				// treated as a new number and do not expand the form again.
				if (cardNumber.length() == 4 && mCreditCardNumber != null) {
					return false;
				}

				ImageView cardLogo = byId(mCreditInputGroup, R.id.skz_credit_card_logo);
				if (cardNumber.startsWith("4")) { //VISA
					cardLogo.setImageResource(R.drawable.ic_visa_logo_card);
					return true;
				} else if (cardNumber.startsWith("5") && cardNumber.length() > 1) { //MASTERCARD
					int secondDigit = Integer.parseInt(cardNumber.substring(1, 2));
					if (secondDigit > 0 && secondDigit < 6) {
						cardLogo.setImageResource(R.drawable.ic_mastercard_logo_card);
						return true;
					}
				}

				cardLogo.setImageDrawable(null);
				return false;
			}

			// Characters that are not digits are skipped without flipping the doubling flag. For
			// "18", the 8 is added as is and the 1 is doubled to 2, giving a sum of 10, so it
			// passes.
			private boolean passesLuhn(String digits) {
				boolean valid = false;
				//This is an implementation of the Luhn algorithm.
				//Works from the least significant digit.
				int sum = 0;
				boolean multiplySecond = false;
				for (int i = digits.length() - 1; i >= 0; i--) {
					if (Character.isDigit(digits.charAt(i))) {
						int value = Integer.parseInt(digits.substring(i, i + 1));
						if (multiplySecond) {
							value *= 2;
							if (value > 9) {
								value -= 9;
							}
						}
						sum += value;
						multiplySecond = !multiplySecond;
					}
				}
				if (sum % 10 == 0)
					valid = true;

				return valid;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Length and cursor position are read before any reformatting so the cursor can be
				// restored. Luhn runs only after a brand is recognised and at least 16 digits are
				// present.
				int len = s.length();
				int selectEnd = cardNumberInput.getSelectionEnd();
				String value;
				Timber.d("original length: %d, selection end: %d", len, selectEnd);
				value = s.toString().replace(" ", "");

				if (showCardLogo(value) && value.length() >= 16 && passesLuhn(value)) {
					// All digits have been added to the first part, need to expand to get second part
					showAdditionalCreditCardInputs();
				} else {
					int valueLength = value.length();
					// Once there are more than three digits, the text is rebuilt with a space
					// before every fourth digit, so "12345678" becomes "1234 5678".
					if (valueLength > 3) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < valueLength; i++) {
							if (i > 0 && i % 4 == 0) {
								//Add space on each boundary between 4-chunk digits
								sb.append(" ");
							}
							sb.append(value.substring(i, i + 1));
						}
						// Detaching the watcher before setText keeps the programmatic change from
						// re-entering this method; it is reattached after the cursor is placed.
						cardNumberInput.removeTextChangedListener(this);
						cardNumberInput.setText(sb);
						// A cursor that was at the end stays at the end. Otherwise its index is
						// kept, an index divisible by 5 (0, 5, 10, …) is first moved one place
						// right, and fixCursorPosition then adjusts it around the spaces at 4, 9
						// and 14.
						if (selectEnd == len) {
							cardNumberInput.setSelection(sb.length());
						} else {
							if (selectEnd % 5 == 0) {
								selectEnd++;
							}
							cardNumberInput.setSelection(selectEnd);
						}
						fixCursorPosition(cardNumberInput, " ");
						cardNumberInput.addTextChangedListener(this);
					}
				}
			}
		});

		// A tap can place the cursor just after a separator space; this moves it back in front of
		// that space.
		cardNumberInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fixCursorPosition(cardNumberInput, " ");
			}
		});

		// Captured once so the field listeners below can show dialogs without looking up the
		// manager each time.
		final FragmentManager fm = getFragmentManager();
		// Runs on afterTextChanged. A single digit waits for a second; a two-digit value from 01
		// to 12 moves focus to the year, while 00 or anything over 12 clears the field and warns.
		// Clearing re-runs validate on empty text, which does nothing.
		expireMonthInput.addTextChangedListener(new TextValidator(expireMonthInput) {
			@Override
			public void validate(TextView textView, String text) {
				
				if(text.length() > 0) {
					int value = Integer.parseInt(text);
					
					if(text.length() > 1 && (value > 0)&&(value < 13)) {
						expireYearInput.requestFocus();
					}
					else if(text.length() > 1 && ((value > 12) || (value == 0))) {
						expireMonthInput.setText("");
						GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_month_input_warning, false, true);
						dialog.show(fm);
					}
				} 
			}
		});
		// A year longer than two characters is cleared with a warning. An all-zero value is
		// cleared, and a two-digit value is compared with the current year modulo 100: equal or
		// later moves focus to the CVV, earlier clears and warns. Each setText("") re-enters with
		// empty text, which the length check skips.
		expireYearInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(s.length() != 0) {
					if(s.length() > 2){
						expireYearInput.setText("");
						GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_year_input_warning, false, true);
						dialog.show(getFragmentManager());
					}
					
					int value = Integer.parseInt(s.toString());
					Calendar cal = Calendar.getInstance();
					int currentCalYr = cal.get(Calendar.YEAR) % 100;
	
					if(Integer.parseInt(s.toString())==0){
						expireYearInput.setText("");
					}
					
					if(s.length()==2){
						if(value >= currentCalYr){
							cvvInput.requestFocus();
						}
						else {
							expireYearInput.setText("");
							GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_year_input_warning, false, true);
							dialog.show(fm);
						}
					}
				}
			}
		});

		// Acts only when the field reaches exactly three characters: an all-zero CVV is cleared
		// with a warning, anything else moves focus to the zip.
		cvvInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 3) {
					if(!checkForZeroInput(cvvInput.getText().toString())){
						zipInput.requestFocus();
					}
					else {
						GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_cvv_input_warning, false, true);
						dialog.show(fm);
						cvvInput.setText("");
					}
				}
			}
		});

		// Reaching MAX_ZIP_CDOE_LENGTH finishes input; shorter zips finish through the editor
		// action listener below.
		zipInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == MAX_ZIP_CDOE_LENGTH) {
					finishInput();
				}
			}
		});

		// The zip keyboard toggle menu is visible only while the zip field has focus;
		// onBackPressed also hides it.
		zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					cardZipMenu.setVisibility(View.VISIBLE);
				} else {
					cardZipMenu.setVisibility(View.GONE);
				}
			}
		});

		zipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Next or a hardware Enter key-down all finish input; returning false leaves
				// the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					finishInput();
				}
				return false;
			}
		});
	}

	/**
	 * Requires a non-empty month that is not all zeros, plus a non-empty year, CVV and zip;
	 * otherwise it shows a warning and leaves the form open. The card number comes from
	 * mCreditCardNumber, captured earlier, not from the field, which holds only the last four.
	 */
	private void finishInput() {
		EditText zipInput = mCreditCardViewHolder.zip;
		EditText cvvInput = mCreditCardViewHolder.cvv;
		EditText expireMonthInput = mCreditCardViewHolder.expireMonth;
		EditText expireYearInput = mCreditCardViewHolder.expireYear;
		CheckBox saveInfo = mCreditCardViewHolder.saveInfo;
		
		String cvvCVal = cvvInput.getText().toString();
		String zipCVal = zipInput.getText().toString();
		String expMonthVal = expireMonthInput.getText().toString();
		String expYearVal = expireYearInput.getText().toString();
		
		if(expMonthVal.isEmpty()||checkForZeroInput(expMonthVal)||expYearVal.isEmpty()||cvvCVal.isEmpty()||zipCVal.isEmpty()){
			GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_warning, false, true);
			dialog.show(getFragmentManager());
		}
		else {
			String promo = null;
			if (mPromo != null) {
				promo = mPromo.getCode();
			}
			Transaction depositTransaction = Transaction.createCreditDeposit(mOffer.getId(), promo, mCreditCardNumber, expMonthVal, expYearVal, cvvCVal, zipCVal, saveInfo.isChecked());
			completeCreditCardInput(depositTransaction);
		}
	}

	/**
	 * Stores the transaction, swaps the entry form for the stored-card summary, hides the payment
	 * type buttons and arms submit. The summary logo follows the transaction's first digit, 4 or
	 * 5; a transaction without a card number, as on the stored-info path, takes its last four from
	 * mStoredCard.
	 */
	private void completeCreditCardInput(Transaction depositTransaction) {
		mDepositTransaction = depositTransaction;
		ViewUtils.hideKeyboard(mCreditInputGroup);
		mCreditInputGroup.setVisibility(View.GONE);
		mCreditCardInputShown = false;
		mCreditStoredGroup.setVisibility(View.VISIBLE);
		mDepositTypeButtons.setVisibility(View.GONE);
		TextView storedCardLast4 = byId(mCreditStoredGroup, R.id.skz_credit_card_stored_last4);
		
		if(depositTransaction.getCardNumber()!=null){
			if(depositTransaction.getCardNumber().startsWith("4")){
				ImageView cardLogo = byId(mCreditStoredGroup, R.id.skz_credit_card_stored_logo);
				cardLogo.setImageResource(R.drawable.ic_visa_logo_card);
			}
			else if(depositTransaction.getCardNumber().startsWith("5")){
				ImageView cardLogo = byId(mCreditStoredGroup, R.id.skz_credit_card_stored_logo);
				cardLogo.setImageResource(R.drawable.ic_mastercard_logo_card);
			}
			// Takes the last four characters, so a number of 16 digits shows digits 13 to 16.
			String last4 = depositTransaction.getCardNumber().substring(depositTransaction.getCardNumber().length() - 4);
			storedCardLast4.setText(getString(R.string.skz_credit_card_stored_last4_fmt, last4));
		}
		else if(mStoredCard != null){
			storedCardLast4.setText(getString(R.string.skz_credit_card_stored_last4_fmt, mStoredCard.getLastFour()));
		}
		// "Enter new" reverses this view change and disarms submit, while mDepositTransaction
		// keeps its last value until another path replaces it.
		byIdWithClick(mCreditStoredGroup, R.id.skz_credit_card_enter_new, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCreditStoredGroup.setVisibility(View.GONE);
				mDepositTypeButtons.setVisibility(View.VISIBLE);
				mSubmit.setEnabled(false);
				mSubmit.setOnClickListener(null);
			}
		});
		mSubmit.setEnabled(true);
		mSubmit.setOnClickListener(mSubmitClickListener);

		Timber.d("Offer: %s, Promo: %s", mDepositTransaction.getOfferId(), mDepositTransaction.getPromoCode());
		
		// Without a stored card the expiry and zip come from the typed transaction; with one, the
		// zip comes from the stored card.
		if (mStoredCard == null) {
			Timber.d("CC: %s %d/%d %s", storedCardLast4.getText(), mDepositTransaction.getExpMonth(),
					mDepositTransaction.getExpYear(), mDepositTransaction.getZipCode());
		} else {
			Timber.d("CC: %s %s", storedCardLast4.getText(), mStoredCard.getZip());
		}
	}

	/**
	 * The full number is read from the field before the field is overwritten with its last four
	 * digits, because getCardNumber reads the field. That setText fires the number watcher again,
	 * which showCardLogo's length-four check handles. The field is then disabled and focus moves
	 * to the month.
	 */
	private void showAdditionalCreditCardInputs() {

		mCreditCardNumber = mCreditCardViewHolder.getCardNumber();
		String last4 = mCreditCardNumber.substring(mCreditCardNumber.length() - 4, mCreditCardNumber.length());
		mCreditCardViewHolder.cardNumber.setText(last4);
		mCreditCardViewHolder.cardNumber.setEnabled(false);

		mCreditCardViewHolder.spacer.setVisibility(View.VISIBLE);
		mCreditCardViewHolder.expireMonth.setVisibility(View.VISIBLE);
		mCreditCardViewHolder.expireSeparator.setVisibility(View.VISIBLE);
		mCreditCardViewHolder.expireYear.setVisibility(View.VISIBLE);
		mCreditCardViewHolder.cvv.setVisibility(View.VISIBLE);
		mCreditCardViewHolder.zip.setVisibility(View.VISIBLE);

		mCreditCardViewHolder.expireMonth.requestFocus();
		mCreditCardViewHolder.expireMonth.performClick();
		ViewUtils.showKeyboard(mCreditCardViewHolder.expireMonth);
	}

	/**
	 * On first open it clears any captured number and resets the form. When the form is already
	 * open it writes mCreditCardNumber back into the field, which re-runs the number watcher, so a
	 * captured number passes its checks and the expansion runs again.
	 */
	private void showCreditCardInput() {
		if (!mCreditCardInputShown) {
			mCreditCardNumber = null;
			mCreditCardViewHolder.reset();
			mCreditInputGroup.setVisibility(View.VISIBLE);
			mCreditCardInputShown = true;
		} else {
			mCreditCardViewHolder.cardNumber.setText(mCreditCardNumber);
		}
		mCreditCardViewHolder.spacer.requestFocus();
		mCreditCardViewHolder.cardNumber.requestFocus();
		mCreditCardViewHolder.cardNumber.performClick();
		ViewUtils.showKeyboard(mCreditCardViewHolder.cardNumber);
	}

	/**
	 * Attached to the submit button only by completeCreditCardInput and detached by "Enter new".
	 */
	private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitDeposit();
		}
	};

	/**
	 * Shows the progress modal, which both callback paths hide, then posts mDepositTransaction
	 * with the user id and the fixed request id.
	 */
	private void submitDeposit() {
		showProgressModal();
		ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(mUser.getId(), requestTransactionId, mDepositTransaction, getTransactionCallback());
	}

	private Callback<Transaction[]> getTransactionCallback() {
		// The activity and fragment manager are captured when the callback is built, so the
		// asynchronous result uses these references.
		final FragmentActivity activity = getActivity();
		final FragmentManager fm = getFragmentManager();
		return new Callback<Transaction[]>() {
			@Override
			public void success(Transaction[] transactions, Response response) {
				handleTransactions(transactions, response);
			}

			@Override
			public void failure(RetrofitError error) {
				DepositFragment.this.hideProgressModal();
				
				// Network failures and any failure of a PayPal transaction get a retry dialog
				// whose positive button resubmits the same transaction and request id. The cancel
				// button is hidden only for PayPal, through a static setter called before show.
				// Other failures show the card-not-valid message.
				if(error.getKind() == RetrofitError.Kind.NETWORK || "DEPOSIT_PAYPAL_CLIENT".equals(mDepositTransaction.getType())) {
					GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
						@Override
						public void onDialogPositiveClick(DialogFragment fragmentDialog) {
							submitDeposit();
						}
	
						@Override
						public void onDialogNegativeClick(DialogFragment fragmentDialog) { return; }
					};
					GeneralAlertDialog paypalDialog;
					boolean showCancelButton = !"DEPOSIT_PAYPAL_CLIENT".equals(mDepositTransaction.getType());
					
					paypalDialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.TIMEOUT_ON_DEPOSIT, listener);
					GeneralAlertDialog.setShowCancelButton(showCancelButton);
					paypalDialog.show(fm);					
				} else {
					GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_credit_card_not_valid);
					dialog.show(fm);
				}
			}

			// The confirmation screen receives mUser from before this deposit; a fresh user is
			// requested in parallel and saved to preferences by getUserCallback. The replace is
			// added to the back stack under "confirm".
			public void handleTransactions(Transaction[] transactions, Response response) {
				DepositFragment.this.hideProgressModal();
				DepositConfirmFragment fragment = DepositConfirmFragment.newInstance(mUser, transactions, mPromo);
				ApiClient.getInstance(activity).user().getUser(getUserCallback());
				fm.beginTransaction().replace(R.id.contents_container, fragment, "confirm").addToBackStack("confirm").commit();
			}
		};
	}
	
	/**
	 * On success it replaces mUser and writes it to preferences; a failure is ignored.
	 */
	private Callback<User> getUserCallback() {
		return new Callback<User>() {
			@Override
			public void success(User user, Response response) {
				handleUser(user, response);
			}

			@Override
			public void failure(RetrofitError error) {
			}

			public void handleUser(User user, Response response) {
				mUser = user;
				prefs.updateUser(mUser);
			}
		};
	}

	@Override
	public String getTitle() {
		return getString(R.string.skz_fragment_deposit);
	}

	/**
	 * Always returns true, so the host treats back as handled: an open card form is closed first,
	 * and only otherwise is the back stack popped.
	 */
	@Override
	public boolean onBackPressed() {
		Timber.d("onBackPressed()");
		if (cardZipMenu != null) {
			cardZipMenu.setVisibility(View.GONE);
		}
		if (mCreditCardInputShown) {
			ViewUtils.hideKeyboard(mCreditInputGroup);
			mCreditInputGroup.setVisibility(View.GONE);
			mCreditCardInputShown = false;
		} else {
			getFragmentManager().popBackStack();
		}
		return true;
	}

	/**
	 * Finds the card entry views once inside the input group so the form logic can reach them by
	 * field.
	 */
	private static class CreditCardViewHolder {
		final View spacer;
		final EditText cardNumber;
		final EditText zip;
		final EditText cvv;
		final EditText expireMonth;
		final TextView expireSeparator;
		final EditText expireYear;
		final CheckBox saveInfo;

		public CreditCardViewHolder(View parent) {
			spacer = ViewUtils.byId(parent, R.id.skz_credit_card_spacer);
			cardNumber = ViewUtils.byId(parent, R.id.skz_credit_card_input);
			zip = ViewUtils.byId(parent, R.id.skz_credit_card_zip);
			cvv = ViewUtils.byId(parent, R.id.skz_credit_card_cvv);
			expireMonth = ViewUtils.byId(parent, R.id.skz_credit_card_expire_month);
			expireSeparator = ViewUtils.byId(parent, R.id.skz_credit_card_expire_separator);
			expireYear = ViewUtils.byId(parent, R.id.skz_credit_card_expire_year);
			saveInfo = ViewUtils.byId(parent, R.id.skz_credit_card_save_info);
		}

		/**
		 * Restores the first-step state: all text cleared, save-info checked, only the number
		 * field visible and enabled. Clearing the number fires its watcher with empty text, which
		 * clears the logo.
		 */
		public void reset() {
			cardNumber.setText(null);
			zip.setText(null);
			cvv.setText(null);
			expireMonth.setText(null);
			expireYear.setText(null);
			saveInfo.setChecked(true);
			zip.setVisibility(View.GONE);
			cvv.setVisibility(View.GONE);
			expireMonth.setVisibility(View.GONE);
			expireSeparator.setVisibility(View.GONE);
			expireYear.setVisibility(View.GONE);
			spacer.setVisibility(View.GONE);
			cardNumber.setEnabled(true);
		}

		/**
		 * Strips the formatting spaces, so "1234 5678" returns "12345678".
		 */
		public String getCardNumber(){
			return cardNumber.getText().toString().replace(" ", "");
		}
	}

	/* PayPal flow */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result with a confirmation builds a PayPal deposit from the proof's payment
		// id and submits it at once, without the submit button. Cancelled and
		// invalid-configuration results are only logged.
		if (resultCode == Activity.RESULT_OK) {
			PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirm != null) {
				String promo = null;
				if (mPromo != null) {
					promo = mPromo.getCode();
				}
				mPayPalProof = confirm.getProofOfPayment();
				String authorizationId = mPayPalProof.getPaymentId();
				mDepositTransaction = Transaction.createPayPalDeposit(mOffer.getId(), promo, authorizationId);
				
				showProgressModal();
				
				ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(mUser.getId(), requestTransactionId, mDepositTransaction, getTransactionCallback());
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Timber.i("The user canceled PayPal");
		} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
			Timber.i("An invalid Payment or PayPalConfiguration was submitted.");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the service started in onCreate using the same PayPal intent.
		getActivity().stopService(mPayPal.getServiceIntent(getActivity()));
	}

	/* Credit Card Input Adjustments */

	/**
	 * Ensures keyboard input works as expected for formatting a text input by moving
	 * the cursor back in front of a separator it landed right after.
	 *
	 * @param editText       - the formatted input where bad cursor behavior is happening
	 * @param formatEntry    - the input characters used as boundaries between formatting
	 *                       (e.g. ' ' for card number)
	 */
	private void fixCursorPosition(EditText editText, String formatEntry) {
		// Acts only on a plain cursor past index 3: with "1234 5678" and the cursor at 5, just
		// after the space, it moves to 4.
		int selectStart = editText.getSelectionStart();
		int selectEnd = editText.getSelectionEnd();

		if(selectEnd == selectStart) { //not a selection range

			String value = editText.getText().toString();

			if(selectEnd > 3) {
				if(formatEntry.equals(value.substring(selectEnd - 1, selectEnd))) {
					editText.setSelection(selectEnd - 1, selectEnd - 1);
				}
			}
		}
	}

	/**
	 * Sends every afterTextChanged to validate with the watched view's full text; the other
	 * TextWatcher callbacks are final and empty, so a subclass only writes validate.
	 */
	public abstract class TextValidator implements TextWatcher {
		private final TextView textView;

		public TextValidator(TextView textView) {
			this.textView = textView;
		}

		public abstract void validate(TextView textView, String text);

		@Override final
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override final
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override final
		public void afterTextChanged(Editable s) {
			String text = textView.getText().toString();
			validate(textView, text);
		}
	}

}
