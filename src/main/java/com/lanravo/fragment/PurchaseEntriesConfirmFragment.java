/*
 * Confirmation screen shown after entries for a live event are bought. newInstance packs the
 * ticket offer, tournament and purchase response as parcelable arguments; onCreate unpacks them
 * and onCreateView shows the event name, entry counts and remaining total. The okay button pops
 * back if the stored user has an email, and otherwise opens an email-capture dialog with this
 * fragment as its target. When that dialog reports the account saved, two back-stack entries are
 * popped and home switches to the play tab. A back press pops one entry.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Tournament;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoUserPreferences;

public class PurchaseEntriesConfirmFragment extends BaseHomeFragment implements CaptureEmailFragment.CaptureEmailListener,  BackStackMonitor {

    // Parameter argument keys
    private static final String ARG_TICKETOFFER    = ".liveevent";
    private static final String ARG_PURCHASE_RESPONSE = ".purchaseResponse";
    private static final String ARG_TOURNAMENT = ".tournament";


    // Param fields
    private Tournament.LiveEvent.TicketOffer ticketOffer;
    private PurchaseEntriesResponse purchaseResponse;
    private Tournament tournament;
    /**
     * mPref is read when the button is clicked, after onCreate has assigned it.
     */
    private View.OnClickListener mOkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a null email opens the capture dialog; an empty string counts as having an
            // email.
            if(mPref.getUser().getEmail() != null) {
                // The pop only happens when hosted by HomeActivity; in any other activity the
                // click does nothing.
                if (getActivity() instanceof HomeActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                CaptureEmailFragment captureEmailFragment = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.DEPOSITOR);
                // This fragment implements CaptureEmailListener and is set as the dialog's target
                // with request code 0.
                captureEmailFragment.setTargetFragment(PurchaseEntriesConfirmFragment.this, 0);
                showDialog(captureEmailFragment);
            }
        }
    };
    private LanravoUserPreferences mPref;

    public static PurchaseEntriesConfirmFragment newInstance(Tournament.LiveEvent.TicketOffer ticketOffer, Tournament tournament, PurchaseEntriesResponse purchaseEntriesResponse) {
        PurchaseEntriesConfirmFragment fragment = new PurchaseEntriesConfirmFragment();
        Bundle args = new Bundle();
        // setArguments keeps the same Bundle reference, so the values put in afterwards are still
        // part of the arguments.
        fragment.setArguments(args);
        args.putParcelable(ARG_TICKETOFFER, ticketOffer);
        args.putParcelable(ARG_TOURNAMENT, tournament);
        args.putParcelable(ARG_PURCHASE_RESPONSE, purchaseEntriesResponse);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "Purchase Succeed";
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // unmarshal args
        Bundle args = getArguments();
        // Assumes the fragment was built with newInstance; without arguments, args would be null
        // here.
        this.ticketOffer = args.getParcelable(ARG_TICKETOFFER);
        this.purchaseResponse = args.getParcelable(ARG_PURCHASE_RESPONSE);
        this.tournament= args.getParcelable(ARG_TOURNAMENT);
        mPref = LanravoUserPreferences.instance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(R.layout.skz_purchase_success, container, false);

        TextView tourneyName = (TextView) byId(root, R.id.tier_name);
        tourneyName.setText(ticketOffer.getTitle());

        TextView purchasedEntries = (TextView) byId(root, R.id.purchase_amount);
        TextView walletEntries = (TextView) byId(root, R.id.purchased_entries);
        TextView totalEntries = (TextView) byId(root, R.id.total_entries);
        TextView title = (TextView) byId(root, R.id.live_event_name);
        title.setText(tournament.getLiveEvent().getName());

        // The purchased and wallet counts both show the offer's entry count; the total comes from
        // the purchase response.
        purchasedEntries.setText(String.valueOf(ticketOffer.getEntries()));
        walletEntries.setText(String.valueOf(ticketOffer.getEntries()));
        totalEntries.setText(String.valueOf(purchaseResponse.getEntriesRemaining()));

        Button okay = (Button) byId(root, R.id.confirm_button);
        okay.setOnClickListener(mOkayListener);

        return root;
    }

    @Override
    public void onAccountSaved() {
        // Two pops leave both this screen and the one beneath it before switching the home tab.
        // The cast assumes the host is HomeActivity.
        FragmentManager manager = getFragmentManager();
        manager.popBackStack();
        manager.popBackStack();
        ((HomeActivity)getActivity()).navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Adds a constant entry before calling super, so the saved state bundle is never empty.
        state.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager manager = getFragmentManager();
        manager.popBackStack();
        return true;
    }
}
