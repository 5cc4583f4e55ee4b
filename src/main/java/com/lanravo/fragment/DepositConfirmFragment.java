/*
 * Shows the summary after a deposit: previous balance, deposit total, bonus total, optional promo
 * bonus and resulting balance. The factory packs the pre-deposit user, the resulting transactions
 * and an optional promo code into arguments. onCreate derives every amount from these once, and
 * onCreateView only formats the stored fields. The okay button asks for an email through a dialog
 * when the user has none, and onAccountSaved, called back from that dialog, reloads the user and
 * navigates home.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.PromoCode;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.Arrays;

/**
 * Deposit summary
 */
public class DepositConfirmFragment extends BaseHomeFragment implements
        CaptureEmailFragment.CaptureEmailListener,BackStackMonitor {

    /**
     * Holds the user as it was before the deposit; its cash balance becomes the previous-balance
     * figure.
     */
    private static final String ARG_USER = ".prevBalance";
    private static final String ARG_TRANSACTIONS = ".transactions";
    private static final String ARG_PROMO = ".promo";

    private double mBalancePrevious;
    private double mAmountDeposit;
    private double mAmountBonus;
    /**
     * Resulting balance: the highest cash balance among the transactions, plus any promo cash.
     */
    private double mBalanceNew;
    private PromoCode promoCode;
    /**
     * Promo bonus, computed as a percentage of the deposit total.
     */
    private double promoCash;

    private User mUser;

    /**
     * Creates instance of deposit summary
     */
    public static DepositConfirmFragment newInstance(User previousBalance, Transaction[] transaction, PromoCode promoCode) {
        DepositConfirmFragment fragment = new DepositConfirmFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putParcelable(ARG_USER, previousBalance);
        args.putParcelableArray(ARG_TRANSACTIONS, transaction);
        args.putParcelable(ARG_PROMO, promoCode);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_fragment_deposit);
    }

    @Override
    public void onAccountSaved() {
        // Reloads the user from stored preferences, so the email captured by the dialog replaces
        // the copy taken from the arguments.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).navigateHome();
        }
    }

    @Override
    public boolean onBackPressed() {
        Timber.d("onBackPressed()");
        return true;
    }

    /**
     * Loads the data from the fragment arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance; the user entry must be present, because its
        // balance is read directly.
        Bundle args = getArguments();

        // get arguments
        mUser = args.getParcelable(ARG_USER);
        mBalancePrevious = mUser.getCashBalance();

        promoCode = args.getParcelable(ARG_PROMO);

        Parcelable[] savedTransactions = args.getParcelableArray(ARG_TRANSACTIONS);
        // The bundle returns a Parcelable[]; copying it into a Transaction[] gives typed elements
        // and throws if any element is not a Transaction.
        Transaction[] transactions = Arrays.copyOf(savedTransactions, savedTransactions.length, Transaction[].class);

        // get deposit and bonus amounts
        for (Transaction transaction : transactions) {
            // Type matching ignores case; other transaction types add to neither total but still
            // count toward the balance maximum.
            if ("DEPOSIT".equalsIgnoreCase(transaction.getType())) {
                mAmountDeposit += transaction.getCashAmount();
                // In production, each deposit transaction sends an event carrying the running
                // deposit total so far; for example, deposits of 20 and 30 send "20.0" and then
                // "50.0".
                if (LanravoPreferences.instance(getActivity()).isProductionEnvironment()){
                    TrackManager.initTracker(getActivity().getApplicationContext());
                    TrackManager.sendDepositAmountEvent(Double.toString(mAmountDeposit));
                }
            } else if ("BONUS".equalsIgnoreCase(transaction.getType())) {
                mAmountBonus += transaction.getBonusCashAmount();
            }
            // find the max balance
            if (transaction.getCashBalance() > mBalanceNew) {
                // The new balance is the largest cash balance seen, starting from 0, not a sum;
                // with balances 40 and 70 it becomes 70 in either order.
                mBalanceNew = transaction.getCashBalance();
            }
        }

        if (promoCode != null) {
            // The promo's cash amount acts as a percentage of the deposits: a deposit of 50 with a
            // promo value of 20 gives 10, which is added to the new balance.
            promoCash = (mAmountDeposit * promoCode.getCashAmount()) / 100;
            mBalanceNew += promoCash;
        }
    }

    /**
     * Setup views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_deposit_confirm, container, false);

        ((TextView) byId(view, R.id.skz_deposit_confirm_balance_previous)).setText(
                getString(R.string.skz_deposit_format, mBalancePrevious));
        ((TextView) byId(view, R.id.skz_deposit_confirm_deposit_amount)).setText(
                getString(R.string.skz_deposit_format, mAmountDeposit));
        ((TextView) byId(view, R.id.skz_deposit_confirm_bonus_amount)).setText(
                getString(R.string.skz_deposit_format, mAmountBonus));
        ((TextView) byId(view, R.id.skz_deposit_confirm_balance_new)).setText(
                getString(R.string.skz_deposit_format, mBalanceNew));

        byIdWithClick(view, R.id.skz_btn_deposit_confirm_okay, mOkayListener);


        // The promo row and divider are made visible only when a promo code was passed; the code
        // text is appended to the label already in the layout.
        if(promoCode != null){
            LinearLayout promoCodeDetails = (LinearLayout) view.findViewById(R.id.skz_deposit_promo_layout);
            TextView promoBonus = (TextView) view.findViewById(R.id.skz_deposit_promo_amount);
            TextView promoCodeAmount = (TextView) view.findViewById(R.id.skz_deposit_promo_code);
            view.findViewById(R.id.skz_deposit_promo_divider).setVisibility(View.VISIBLE);
            promoCodeDetails.setVisibility(View.VISIBLE);
            promoCodeAmount.setText(promoCodeAmount.getText() + promoCode.getCode());
            promoBonus.setText(getString(R.string.skz_deposit_format, promoCash));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the progress modal on every resume.
        hideProgressModal();
    }

    /**
     * Asks for an email if the user has none, otherwise navigates home
     */
    private View.OnClickListener mOkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null email opens a non-cancelable capture dialog targeted at this fragment, which
            // reports back through onAccountSaved; otherwise the button goes home when hosted by
            // HomeActivity.
            if (mUser.getEmail() == null) {
                CaptureEmailFragment fragment = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.DEPOSITOR);
                fragment.setTargetFragment(DepositConfirmFragment.this, 0);
                fragment.setCancelable(false);
                showDialog(fragment);
            } else if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).navigateHome();
            }
        }
    };
}
