/*
 * Asks the user to confirm buying the shoutout passed in the arguments and sends the purchase
 * request. onAttach gets the UserApi, the stored user and, if the target fragment implements
 * ShoutoutListener, that fragment as listener. onCreateDialog builds the title from the shoutout's
 * text and the message from its price. The positive button calls purchaseShoutout with the user
 * and shoutout ids, and the callback from getPurchaseCallback passes a successful result to the
 * listener. A failure produces no further action here.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.LanravoError;

/**
 * A two button dialog which asks the user to confirm the purchase of a shoutout. On a successful purchase the target
 * fragment is notified if it is a {@link ShoutoutListener}.
 */
public class ShoutoutPurchaseDialog extends DialogFragment {

    /**
     * Tag that callers pass when showing this dialog.
     */
    public static final String SHOUTOUT_PURCHASE_DIALOG_KEY = "shoutout_purchase_dialog";

    private static final String ARG_SHOUTOUT = ".shoutout";

    /**
     * Stays null unless the target fragment implements ShoutoutListener; a successful purchase is
     * then not reported anywhere.
     */
    private ShoutoutListener mListener;

    private UserApi mUserApi;

    private User mUser;

    private Shoutout mShoutout;

    /**
     * A new callback is built on each purchase click, bound to the activity current at that
     * moment.
     */
    private Callback<Shoutout> getPurchaseCallback() {
        return new LanravoCallback<Shoutout>(getActivity()) {

            @Override
            public void failure(LanravoError lanravoError) {
                // nothing to do here
            }

            @Override
            public void success(Shoutout shoutout) {
                deliverShoutout(shoutout);
            }

            private void deliverShoutout(final Shoutout shoutout) {
                // The listener is optional, so the purchased shoutout is delivered only when one
                // was found in onAttach.
                if (mListener != null) {
                    mListener.onShoutoutPurchase(shoutout);
                }
            }
        };
    }

    /**
     * Create a new instance of ShoutoutPurchaseDialog for the specified shoutout.
     *
     * @param shoutout The shoutout offered for purchase
     * @return a new instance of {@link ShoutoutPurchaseDialog}
     */
    public static ShoutoutPurchaseDialog newInstance(Shoutout shoutout) {
        ShoutoutPurchaseDialog frag = new ShoutoutPurchaseDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        // The bundle was already attached above, so the shoutout still ends up in the fragment's
        // arguments.
        args.putParcelable(ARG_SHOUTOUT, shoutout);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUserApi = (ApiClient.getInstance(activity)).user();

        mUser = LanravoUserPreferences.instance(activity).getUser();

        // The target fragment must be set before the dialog is attached for it to be picked up as
        // the listener.
        if (getTargetFragment() instanceof ShoutoutListener) {
            mListener = (ShoutoutListener) getTargetFragment();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This Dialog can be dismissed
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read again each time the dialog is built, so a recreated dialog uses the same shoutout
        // from the arguments.
        mShoutout = getArguments().getParcelable(ARG_SHOUTOUT);

        String title = getString(R.string.skz_shoutout_purchase_title, mShoutout.getText());
        String message = getString(R.string.skz_shoutout_purchase_prompt, mShoutout.getPrice());

        // The negative button has no listener and only closes the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setNegativeButton(R.string
                                                                                                                    .skz_sign_in_forgot_cancel, null)
                .setPositiveButton(R.string.skz_shoutout_purchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mUser comes from onAttach. The result arrives later through the
                        // callback, not as a return value.
                        mUserApi.purchaseShoutout(mUser.getId(), mShoutout.getId(), Shoutout.createBuyShoutOut(),
                                                  getPurchaseCallback());
                    }
                }).create();
    }

}
