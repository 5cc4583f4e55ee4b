/*
 * Runs a checkout screen for one ticket offer, where the user picks a credit card or PayPal,
 * enters or reuses card details, and submits the purchase. Card entry is staged: the number field
 * groups digits as the user types, and once the number passes the brand and Luhn checks the
 * expiry, CVV and zip fields appear and focus moves through them. completeCreditCardInput stores
 * the built PurchaseEntries in a field and enables the submit button. The submit button then sends
 * that object to the payment API, and a successful response replaces this screen with a
 * confirmation fragment. The PayPal service is started in onCreate and stopped in onDestroy.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.lanravo.R;
import com.lanravo.api.ApiTransactions;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.PurchaseEntries;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Store;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.TextInputUtil;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.math.BigDecimal;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PurchaseEntriesFragment extends BaseHomeFragment implements BackStackMonitor {

    /**
     * Zip length that triggers finishInput automatically; shorter zips only finish through the
     * keyboard's done action.
     */
    private static final int MAX_ZIP_CDOE_LENGTH = 10;

    /**
     * Bundle keys written by newInstance and read back in onCreate; ARG_CARD is only written when
     * a stored card exists, so reading it can yield null.
     */
    private static final String ARG_OFFER = ".offer";
    private static final String ARG_CARD = ".storedCard";
    private static final String ARG_TOURNAMENT = ".currentEntries";
    private static final String ARG_PAYPAL = ".paypal";

    /**
     * Back stack name used when the confirmation fragment replaces this one.
     */
    private static final String TAG = ".confirmPurchasingTicket";

    private Tournament.LiveEvent.TicketOffer offer;
    private Tournament tournament;
    private Tournament.LiveEvent currentLiveEvent;
    private Store.StoredCard storedCard;

    /**
     * True while the card entry group is visible; onBackPressed and completeCreditCardInput use it
     * to decide whether back only closes the form.
     */
    private boolean creditCardInputShown;
    private CreditCardViewHolder creditCardViewHolder;
    /**
     * Full digits-only card number, captured once the number validates, because the visible field
     * is then cut down to the last four digits.
     */
    private String creditCardNumber;

    private ViewGroup depositTypeButtons;
    private ViewGroup creditStoredGroup;
    private ViewGroup creditInputGroup;

    private Button submitButton;

    private User user;

    private Store.PayPal payPal;
    private PurchaseEntries purchaseEntries;

    public static PurchaseEntriesFragment newInstance(Tournament.LiveEvent.TicketOffer offer, Store.StoredCard storedCard,
                                                      Tournament tournament, Store.PayPal payPal) {
        // Offer, tournament and PayPal are always stored, while the stored card is optional;
        // onCreate dereferences tournament and payPal without null checks.
        final PurchaseEntriesFragment f = new PurchaseEntriesFragment();
        final Bundle args = new Bundle();
        f.setArguments(args);
        args.putParcelable(ARG_OFFER, offer);
        if (storedCard != null) {
            args.putParcelable(ARG_CARD, storedCard);
        }
        args.putParcelable(ARG_TOURNAMENT, tournament);
        args.putParcelable(ARG_PAYPAL, payPal);
        return f;
    }

    private void setupCreditCardInput() {
        final View creditGroup = creditInputGroup;

        creditCardViewHolder = new CreditCardViewHolder(creditGroup);

        final EditText cardNumberInput = creditCardViewHolder.cardNumberInput;
        final EditText zipInput = creditCardViewHolder.zipInput;
        final EditText cvvInput = creditCardViewHolder.cvvInput;
        final EditText expiryInput = creditCardViewHolder.expiryInput;
        final CheckBox saveInfoCheckBox = creditCardViewHolder.saveInfoCheckBox;

        cardNumberInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            // Luhn checksum of the card number
            private boolean isValidLuhn(final String cardNumber) {
                // Digits are read from the right, and every second one is doubled. For example,
                // "18": 8 is added, then 1 doubles to 2, giving 10, which passes; "59": 9, then 5
                // doubles to 10 and becomes 1, also giving 10.
                final int len = cardNumber.length();
                int sum = 0;
                boolean second = false;

                // Skip non-digits; start from the end, and work backwards
                for (int i = len - 1; i >= 0; i--) {
                    if (Character.isDigit(cardNumber.charAt(i))) {
                        final String digitStr = cardNumber.substring(i, i + 1);
                        int digit = Integer.parseInt(digitStr);

                        // On every second digit, multiply it by two
                        if (second) {
                            digit *= 2;

                            // A two-digit product is reduced to the sum of its digits
                            // by subtracting 9 (e.g. 16: 1 + 6 = 7 or 16 - 9 = 7)
                            if (digit > 9) {
                                digit -= 9;
                            }
                        }

                        sum += digit;
                        second = !second;
                    }
                }

                // Spaces and other non-digits were skipped above, so grouped input gives the same
                // result as raw digits.
                return sum % 10 == 0;
            }

            // Returns true only for a recognised brand (leading 4, or 5 followed by 1 to 5). On
            // that path the logo is set; on the other paths it is cleared, except for the guard
            // cases below.
            private boolean updateCardLogo(final String cardNumber) {
                if (cardNumber == null) {
                    return false;
                }

                // After showAdditionalCreditCardInputs the field holds just four digits, and this
                // guard stops that text from changing or clearing the logo chosen from the full
                // number.
                if (cardNumber.length() == 4 && creditCardNumber != null) {
                    return false;
                }

                final ImageView creditCardLogo = (ImageView) byId(creditInputGroup,
                        R.id.skz_credit_card_logo);

                if (cardNumber.startsWith("4")) {
                    creditCardLogo.setImageResource(R.drawable.ic_visa_logo_card);
                    return true;
                } else if (cardNumber.startsWith("5")) {
                    // A lone "5" cannot yet be judged, so the logo stays blank until the second
                    // digit arrives.
                    if(cardNumber.length() <= 1) {
                        creditCardLogo.setImageDrawable(null);
                        return false;
                    }
                    // Second digit of a number starting with 5; "53..." shows the Mastercard logo,
                    // while "50..." or "56..." clears it.
                    final int digit = Integer.parseInt(cardNumber.substring(1, 2));
                    if (digit > 0 && digit < 6) {
                        creditCardLogo.setImageResource(R.drawable.ic_mastercard_logo_card);
                        return true;
                    } else {
                        creditCardLogo.setImageDrawable(null);
                        return false;
                    }

                } else {
                    creditCardLogo.setImageDrawable(null);
                }

                return false;
            }

            @Override
            public void onTextChanged(final CharSequence rawSequence, final int start,
                                      final int before, final int count) {
                // Captured before the text is rewritten so the code can tell whether the cursor
                // sat at the end of the input.
                final int originalLength = rawSequence.length();
                final int selection = cardNumberInput.getSelectionEnd();

                Timber.d("original length: %d, selection end: %d", originalLength, selection);

                // Strip all spaces
                final String rawInput = rawSequence.toString().replace(" ", "");

                // Extra fields open only when the brand is known, there are at least 16 digits,
                // and the Luhn sum passes; otherwise the number is regrouped and the form stays on
                // the number step.
                if (updateCardLogo(rawInput) && rawInput.length() >= 16 && isValidLuhn(rawInput)) {
                    // Only hide and show input if _valid_
                    showAdditionalCreditCardInputs();
                } else {
                    // Group the digits in blocks of four
                    final int len = rawInput.length();
                    // Three digits or fewer need no space, so the text is left as typed.
                    if (len > 3) {
                        final StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < len; i++) {
                            if (i > 0 && i % 4 == 0) {
                                builder.append(" ");
                            }

                            builder.append(rawInput.substring(i, i + 1));
                        }

                        // The listener is detached while the text is rewritten, because setText
                        // would otherwise fire onTextChanged again and re-enter this method.
                        cardNumberInput.removeTextChangedListener(this);
                        cardNumberInput.setText(builder);
                        // A cursor at the old end is moved to the new end, so typing continues
                        // after the appended group.
                        if (selection == originalLength) {
                            cardNumberInput.setSelection(builder.length());
                        } else {
                            // If we're going to add a space, shift over more
                            final int newSelection = (selection % (4 + 1) == 0) ? selection + 1 : selection;
                            cardNumberInput.setSelection(newSelection);
                        }
                        // Runs after the selection is set so a cursor left right after a space is
                        // pulled back before it.
                        fixCursorPosition(cardNumberInput, " ");
                        cardNumberInput.addTextChangedListener(this);
                    }
                }
            }
        });

        // Tapping can place the cursor right after a separator; this moves it back as typing does.
        cardNumberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixCursorPosition(cardNumberInput, " ");
            }
        });

        expiryInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The slash added below is stripped so only month and year digits are counted.
                final String rawInput = sequence.toString().replace("/", "");

                // Four digits (MMYY) complete the expiry and move focus to the CVV field.
                if (rawInput.length() == 4) {
                    cvvInput.requestFocus();
                } else {
                    // After two month digits a slash is appended and the cursor is placed after
                    // it, at index 3; e.g. "12" becomes "12/".
                    if (rawInput.length() == 2) {
                        expiryInput.removeTextChangedListener(this);
                        expiryInput.setText(rawInput + "/");
                        expiryInput.setSelection(3);
                        expiryInput.addTextChangedListener(this);
                    }
                }
            }
        });

        expiryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixCursorPosition(expiryInput, "/");
            }
        });

        cvvInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(final CharSequence text, final int start, final int before,
                                      final int count) {

                // A three-character CVV moves focus to the zip field; longer codes do not advance
                // automatically.
                if (text.length() == 3) {
                    zipInput.requestFocus();
                }
            }
        });

        // finish once the zip reaches its maximum length
        zipInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() == MAX_ZIP_CDOE_LENGTH) {
                    finishInput();
                }
            }
        });

        // this is a fallback in case the user pressed 'done'
        zipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                // Returning false leaves the event to the default editor handling even after input
                // is finished.
                if (TextInputUtil.isTextInputFinished(keyCode, keyEvent)) {
                    finishInput();
                }
                return false;
            }
        });
    }

    /**
     * Moves a collapsed cursor one place left when the character just before it is the separator
     * and the cursor is past index 3. For example, in "1234 5" with the cursor at 5 it moves to 4;
     * selections covering a range are left alone.
     */
    private void fixCursorPosition(final EditText text, final String splitStr) {
        final int selectionStart = text.getSelectionStart();
        final int selectionEnd = text.getSelectionEnd();

        if (selectionEnd == selectionStart) {
            final String rawInput = text.getText().toString();

            if (selectionEnd > 3
                && splitStr.equals(rawInput.substring(selectionEnd - 1, selectionEnd))) {
                text.setSelection(selectionEnd - 1, selectionEnd - 1);
            }
        }
    }

    /**
     * Builds a purchase from the number held in creditCardNumber plus the current expiry, CVV, zip
     * and save choice, and passes it to completeCreditCardInput.
     */
    private void finishInput() {
        final EditText zipInput = creditCardViewHolder.zipInput;
        final EditText cvvInput = creditCardViewHolder.cvvInput;
        final EditText expiryInput = creditCardViewHolder.expiryInput;
        final CheckBox saveInfoCheckBox = creditCardViewHolder.saveInfoCheckBox;

        final String rawExpiry = expiryInput.getText().toString();
        // Expiry reaches PurchaseEntries as digits only, e.g. "12/25" becomes "1225".
        final String expiry = rawExpiry.replace("/", "");

        final String cvv = cvvInput.getText().toString();
        final String zip = zipInput.getText().toString();

        completeCreditCardInput(PurchaseEntries.createPurchaseEntries(offer.getId(),
                creditCardNumber, cvv, expiry, zip, saveInfoCheckBox.isChecked(), false));
    }

    /**
     * Called only after the number passes validation, so it has at least 16 digits and the
     * last-four substring cannot go out of range.
     */
    private void showAdditionalCreditCardInputs() {
        creditCardNumber = creditCardViewHolder.getCardNumber();

        // Setting the last four fires the number watcher again; updateCardLogo's length-4 guard
        // keeps the logo from changing.
        final String lastFour = creditCardNumber.substring(creditCardNumber.length() - 4,
                creditCardNumber.length());
        creditCardViewHolder.cardNumberInput.setText(lastFour);
        // Disabled so the shortened number cannot be edited; clearInputs re-enables it.
        creditCardViewHolder.cardNumberInput.setEnabled(false);

        creditCardViewHolder.spacer.setVisibility(View.VISIBLE);
        creditCardViewHolder.expiryInput.setVisibility(View.VISIBLE);
        creditCardViewHolder.cvvInput.setVisibility(View.VISIBLE);
        creditCardViewHolder.zipInput.setVisibility(View.VISIBLE);

        creditCardViewHolder.expiryInput.requestFocus();
        creditCardViewHolder.expiryInput.performClick();
        ViewUtils.showKeyboard(creditCardViewHolder.expiryInput);
    }

    /**
     * The first open resets the form to a blank number-only step; reopening while it is already
     * shown restores the full saved number into the field.
     */
    private void showCreditCardInput() {
        if (!creditCardInputShown) {
            creditCardNumber = null;
            creditCardViewHolder.clearInputs();
            creditInputGroup.setVisibility(View.VISIBLE);
            creditCardInputShown = true;
        } else {
            // Writing the full number back runs the watcher, which can validate it again and
            // reopen the extra fields.
            creditCardViewHolder.cardNumberInput.setText(creditCardNumber);
        }

        creditCardViewHolder.spacer.requestFocus();
        creditCardViewHolder.cardNumberInput.requestFocus();
        creditCardViewHolder.cardNumberInput.performClick();
        ViewUtils.showKeyboard(creditCardViewHolder.cardNumberInput);
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_fragment_purchase_entries);
    }

    /**
     * Back first closes an open card form; otherwise it pops this fragment. It always returns
     * true, so the caller treats back as consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (creditCardInputShown) {
            ViewUtils.hideKeyboard(creditInputGroup);
            creditInputGroup.setVisibility(View.GONE);
            creditCardInputShown = false;
        } else {
            getFragmentManager().popBackStack();
        }

        // Consumed in both branches.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = LanravoUserPreferences.instance(getActivity()).getUser();

        // ARG_CARD may be absent, so storedCard can be null; the other three values are used as
        // non-null.
        offer = getArguments().getParcelable(ARG_OFFER);
        storedCard = getArguments().getParcelable(ARG_CARD);
        payPal = getArguments().getParcelable(ARG_PAYPAL);
        tournament = getArguments().getParcelable(ARG_TOURNAMENT);
        // Cached so onCreateView can add the offer's entries to the entries already held.
        currentLiveEvent = tournament.getLiveEvent();

        // The PayPal service runs for this fragment's lifetime and is stopped in onDestroy.
        getActivity().startService(payPal.getServiceIntent(getActivity()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.skz_fragment_purchase_entries,
                container,
                false);

        // bind to views reflecting the specific ticket the user chose
        final TextView tierName = byId(v, R.id.tier_name);
        final TextView tierAmount = byId(v, R.id.amount);
        final TextView tierEntries = byId(v, R.id.entries);

        tierName.setText(offer.getTitle());
        tierAmount.setText(String.valueOf(offer.getAmount()));
        tierEntries.setText(String.valueOf(offer.getEntries()));

        // ** bind to summary box at the bottom of the screen **
        final TextView currentPurchaseAmt = byId(v, R.id.skz_current_purchase_amount);
        final TextView numEntriesChosen = byId(v, R.id.entries_to_buy);
        final TextView totalEntriesAvailable = byId(v, R.id.skz_entries_total_num);

        currentPurchaseAmt.setText(FontManager.cashSpan(getActivity(),
                String.format("$%.2f", offer.getAmount())));
        // The total below is current plus purchased entries; e.g. 3 held plus an offer of 5 shows
        // 8.
        numEntriesChosen.setText(String.valueOf(offer.getEntries()));
        // total shown is the current entries plus the entries being bought
        totalEntriesAvailable.setText(String.valueOf(
                currentLiveEvent.getEntries() + offer.getEntries()));

        // credit card input
        depositTypeButtons = byId(v, R.id.skz_deposit_type_buttons);
        creditStoredGroup = byId(v, R.id.skz_credit_card_stored_group);
        creditInputGroup = byId(v, R.id.skz_credit_card_input_group);
        // The input group must be bound first, because setupCreditCardInput builds the view holder
        // from it.
        setupCreditCardInput();
        byIdWithClick(v, R.id.skz_deposit_btn_credit_card, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreditCardInput();
            }
        });

        // paypal input
        byIdWithClick(v, R.id.skz_deposit_btn_paypal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer amount is charged in USD as a sale with the description "deposit".
                final BigDecimal amount = new BigDecimal(offer.getAmount());
                final PayPalPayment payment = new PayPalPayment(amount, "USD", "deposit",
                        "sale");

                final Intent intent = new Intent(getActivity(), PaymentActivity.class);
                intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPal.getConfiguration());
                intent.putExtra("com.paypal.android.sdk.payment", payment);
                // The PayPal result comes back to this fragment with request code 0.
                startActivityForResult(intent, 0);
            }
        });

        submitButton = byId(v, R.id.skz_btn_deposit_submit);

        // A valid stored card skips manual entry, and the summary with an enabled submit button is
        // shown at once.
        if (storedCard != null && storedCard.isValid()) {
            completeCreditCardInput(PurchaseEntries.createCreditDepositUsingStoredInfo(offer.getId()));
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the startService call in onCreate.
        getActivity().stopService(payPal.getServiceIntent(getActivity()));
    }

    /**
     * Saves the purchase to submit, closes the card form, shows the stored-card summary in place
     * of the deposit type buttons, and enables submit. It is called both for typed cards and for
     * stored ones.
     */
    private void completeCreditCardInput(final PurchaseEntries entries) {
        this.purchaseEntries = entries;

        ViewUtils.hideKeyboard(creditInputGroup);
        creditInputGroup.setVisibility(View.GONE);
        creditCardInputShown = false;
        creditStoredGroup.setVisibility(View.VISIBLE);
        depositTypeButtons.setVisibility(View.GONE);

        final TextView summaryText = byId(creditStoredGroup, R.id.skz_credit_card_stored_last4);

        // Typed cards carry a number, shown by brand and last four; a purchase built from stored
        // info has none, so the stored card's last four is shown.
        if (purchaseEntries.getCard_number() != null) {
            if (purchaseEntries.getCard_number().startsWith("4")) {
                ((ImageView) byId(creditStoredGroup, R.id.skz_credit_card_stored_logo)).setImageResource(R.drawable.ic_visa_logo_card);
            } else if (purchaseEntries.getCard_number().startsWith("5")) {
                ((ImageView) byId(creditStoredGroup, R.id.skz_credit_card_stored_logo)).setImageResource(R.drawable.ic_mastercard_logo_card);
            }

            final String lastFour = purchaseEntries.getCard_number().substring(
                    purchaseEntries.getCard_number().length() - 4);
            summaryText.setText(getString(R.string.skz_credit_card_stored_last4_fmt, lastFour));
        } else if (storedCard != null) {
            summaryText.setText(getString(R.string.skz_credit_card_stored_last4_fmt, storedCard.getLastFour()));
        }

        // Choosing a new card disables submit and removes its listener until another
        // completeCreditCardInput call enables it again.
        byIdWithClick(creditStoredGroup, R.id.skz_credit_card_enter_new, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creditStoredGroup.setVisibility(View.GONE);
                depositTypeButtons.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                submitButton.setOnClickListener(null);
            }
        });

        // Submit is live only after a purchase has been stored, so the click listener never sees a
        // null purchaseEntries through this path.
        submitButton.setEnabled(true);
        submitButton.setOnClickListener(mSubmitClickListener);

        Timber.d("Ticket Offer: %s", new Integer(purchaseEntries.getLive_event_ticket_offer()));
        if (storedCard == null) {
            Timber.d("CC: %s %s/%s %s %s", summaryText.getText(), purchaseEntries.getExp_month(),
                    purchaseEntries.getExp_year(), "***",
                    purchaseEntries.getZip());
        } else {
            Timber.d("CC: %s %s", summaryText.getText(), storedCard.getZip());
        }
    }

    /**
     * Shows a progress modal and sends the stored purchase for the current user; the callback
     * below handles the reply.
     */
    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            showProgressModal();

            // submit payment -> get callback that builds fragment and sets it
            ApiTransactions.getInstance(getActivity()).payment().purchaseTickets(user.getId(),
                    purchaseEntries, getPurchaseEntriesCallback());

        }
    };

    /**
     * Builds a new callback for each submission; the modal is hidden on both success and failure.
     */
    private Callback<PurchaseEntriesResponse> getPurchaseEntriesCallback() {
        return new Callback<PurchaseEntriesResponse>() {

            // The activity is captured when the request starts so a late response can tell if the
            // fragment has since been detached.
            final FragmentActivity activity = getActivity();

            @Override
            public void success(final PurchaseEntriesResponse purchaseEntriesResponse,
                                final Response response) {
                hideProgressModal();

                // If the screen is gone by the time the response arrives, the result is dropped
                // and no fragment transaction is attempted.
                if (activity == null || !isAdded()) {
                    return;
                }

                // update the current number of entries available on the live event
                tournament.getLiveEvent().setEntries(purchaseEntriesResponse.getEntriesRemaining());

                // The tournament passed on already holds the updated remaining entries from the
                // response.
                final PurchaseEntriesConfirmFragment fragment = PurchaseEntriesConfirmFragment.newInstance(
                        offer, tournament, purchaseEntriesResponse);
                // Added to the back stack under TAG so back returns from the confirmation to this
                // screen.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contents_container, fragment, "confirm")
                        .addToBackStack(TAG)
                        .commit();
            }

            @Override
            public void failure(final RetrofitError error) {
                hideProgressModal();
                // A failure only shows a toast; the form and the stored purchase stay as they are,
                // so the user can submit again.
                placeholderToast("Failed joining game after purchasing tickets!");
            }
        };
    }

    // easily reference views referring to credit card inputs
    private static class CreditCardViewHolder {
        /**
         * Views from the card input group, looked up once so the listeners and helpers share the
         * same instances.
         */
        final View spacer;
        final EditText cardNumberInput;
        final EditText zipInput;
        final EditText cvvInput;
        final EditText expiryInput;
        final CheckBox saveInfoCheckBox;

        public CreditCardViewHolder(final View v) {
            spacer = ViewUtils.byId(v, R.id.skz_credit_card_spacer);
            cardNumberInput = (EditText) ViewUtils.byId(v, R.id.skz_credit_card_input);
            zipInput = (EditText) ViewUtils.byId(v, R.id.skz_credit_card_zip);
            cvvInput = (EditText) ViewUtils.byId(v, R.id.skz_credit_card_cvv);
            expiryInput = (EditText) ViewUtils.byId(v, R.id.skz_credit_card_expire);
            saveInfoCheckBox = (CheckBox) ViewUtils.byId(v, R.id.skz_credit_card_save_info);
        }

        /**
         * Resets to the number-only step: every field is emptied, the three extra fields and the
         * spacer are hidden, and the save box defaults to checked.
         */
        public void clearInputs() {
            cardNumberInput.setText(null);
            zipInput.setText(null);
            cvvInput.setText(null);
            expiryInput.setText(null);
            saveInfoCheckBox.setChecked(true);

            zipInput.setVisibility(View.GONE);
            cvvInput.setVisibility(View.GONE);
            expiryInput.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);

            cardNumberInput.setEnabled(true);
        }

        /**
         * Removes the grouping spaces, giving the digits-only form stored in creditCardNumber.
         */
        public String getCardNumber() {
            return cardNumberInput.getText().toString().replace(" ", "");
        }
    }
}
