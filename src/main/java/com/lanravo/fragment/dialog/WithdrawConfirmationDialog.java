/*
 * Confirms a withdrawal of the amount passed to newInstance and submits it. onCreate loads the
 * stored user and builds a withdrawal transaction from the parsed amount. Confirm posts it with a
 * fresh UUID. On success it closes the dialog, shows an alert and fetches the user again. After
 * that fetch it stores the user if it succeeded, then pops the whole back stack and navigates
 * home. On failure it closes the dialog and shows a failure alert.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.OverlayDialogFragment;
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

public class WithdrawConfirmationDialog extends OverlayDialogFragment{

    /**
     * Bundle key for the amount string read back in onCreate.
     */
    private static final String ARG_AMOUNT = ".amount";

    private User user;
    private Transaction transaction;

    public static WithdrawConfirmationDialog newInstance(String amount) {
        WithdrawConfirmationDialog fragment = new WithdrawConfirmationDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // Putting after setArguments still works, because the fragment holds this same Bundle
        // object.
        args.putString(ARG_AMOUNT, amount);

        return fragment;
    }

    /**
     * The activity and manager are captured up front, so the callbacks still have them after
     * dismiss() detaches the fragment.
     */
    private void submitWithdrawal() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        // Each call makes a new random UUID, so each tap of confirm sends a request with a
        // different id.
        ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(user.getId(),
                UUID.randomUUID().toString(), transaction, new LanravoCallback<Transaction[]>(getActivity()) {

            public void onWithdrawalSucceeded(Transaction[] newBalance) {
                // The dialog is closed before the user refresh starts; the refresh relies only on
                // the captured activity and manager.
                dismiss();

                LanravoModule.updateUser();
                GeneralAlertDialog.newInstance(R.string.skz_user_balance_withdrawal_successful,
                        false, true, false).show(fragmentManager);

                //Get the User
                ApiClient.getInstance(activity).user().getUser(new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        onUserInfoRefreshed(user, response);
                    }

                    public void onUserInfoRefreshed(User newUser, Response response) {
                        LanravoUserPreferences.instance(activity).updateUser(newUser);
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        if(activity instanceof HomeActivity) {
                            ((HomeActivity) activity).navigateHome();
                        }

                        ProgressModalDialog.dismiss(fragmentManager);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // alert that we couldn't update their user information
                        ProgressModalDialog.dismiss(fragmentManager);
                        // The refresh failure still pops the back stack and goes home, like the
                        // success path, but the stored user is left unchanged.
                        ViewUtils.placeholderToast(activity, activity.getString(R.string.skz_update_user_info_failed));
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        if(activity instanceof HomeActivity) {
                            ((HomeActivity) activity).navigateHome();
                        }
                    }
                });

            }

            @Override
            public void failure(LanravoError error) {
                dismiss();

                GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed, false, true)
                        .show(getFragmentManager());
            }

            @Override
            public void success(Transaction[] transactions) {
                // success only forwards to onWithdrawalSucceeded.
                onWithdrawalSucceeded(transactions);
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = LanravoUserPreferences.instance(getActivity()).getUser();
        // The amount string must parse as a double, e.g. "25.50" gives 25.5; a missing or
        // non-numeric value makes parseDouble throw here.
        transaction = Transaction.createWithdrawalTransaction(Double.parseDouble(getArguments().getString(ARG_AMOUNT)), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_withdraw_confirm, container, false);

        TextView bonusBalance = byId(view, R.id.bonusValue);
        // Fills the format string with the stored user's bonus balance.
        bonusBalance.setText(String.format(getString(R.string.skz_withdrawal_confirm_format), user.getBonusBalance()));

        Button confirmButton = byId(view, R.id.confirm);
        Button cancelButton = byId(view, R.id.cancel);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap submits a separate request; the button is not disabled.
                submitWithdrawal();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
