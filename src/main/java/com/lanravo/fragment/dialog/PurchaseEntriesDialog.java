/*
 * Shows the ticket offers of a live event passed in the arguments, lets the user highlight one,
 * and hands the chosen offer to a listener when they confirm. newInstance stores the event in the
 * argument bundle. onCreateDialog reads it back, fills the list through TicketOfferAdapter with
 * the event's valid offers, and wires the buttons. A row tap repaints the borders and records
 * selectedPos; confirm reads that index from the adapter's own list and calls
 * PurchaseEntriesListener.confirmPurchase, so the listener must be set before confirm is pressed.
 * show(FragmentManager) dismisses any dialog already registered under TAG before showing this one.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Tournament;
import com.lanravo.util.FontManager;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.util.List;

@SuppressWarnings("whitespace")
public class PurchaseEntriesDialog extends DialogFragment
{

    /**
     * Used by show both as the tag this dialog is added under and as the key for finding an
     * already open instance.
     */
    public static final String TAG = PurchaseEntriesDialog.class.getCanonicalName();

    private static final String ARG_OFFERS_CODE = ".liveEvent";

    private Context mContext;

    private PurchaseEntriesListener mListener;

    private static LayoutInflater inflater = null;

    /**
     * Index into the adapter's offers list. An int field starts at 0, so confirming without
     * tapping a row picks the first offer.
     */
    private int selectedPos;

    public static PurchaseEntriesDialog newInstance(Tournament.LiveEvent liveEvent) {

        PurchaseEntriesDialog ped = new PurchaseEntriesDialog();
        Bundle bundle = new Bundle();

        ped.setArguments(bundle);
        // getArguments returns the bundle attached just above, so the event is stored in the
        // fragment's arguments even though it is put in after setArguments.
        ped.getArguments().putParcelable(ARG_OFFERS_CODE, liveEvent);

        return ped;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 5); // AlertDialog.THEME_DEVICE_DEFAULT_LIGHT = 5

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Bundle args = getArguments();

        View purchasedialogView = inflater.inflate(R.layout.dialog_purchase_entries, null);

        final ListView ticketList = ViewUtils.byId(purchasedialogView, R.id.match_tiers);
        Button cancelButton = ViewUtils.byId(purchasedialogView, R.id.cancel_purchase_button);
        Button yesButton = ViewUtils.byId(purchasedialogView, R.id.confirm_purchase_button);
        // May be null; then no adapter is set and the confirm button only dismisses.
        final Tournament.LiveEvent event = args.getParcelable(ARG_OFFERS_CODE);

        if (event != null) {
            // Confirm takes the selected position from this adapter's list, the offers shown.
            ticketList.setAdapter(new TicketOfferAdapter(getActivity(), event.getValidOffers()));
        }

        ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildCount counts only the rows currently laid out, so only those visible
                // rows get the plain border back before the tapped row is marked as selected.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    LinearLayout ticketCell = ViewUtils.byId(parent.getChildAt(i), R.id.ticket_cell);

                    ticketCell.setBackgroundResource(R.drawable.purchase_cell_border);
                }

                LinearLayout ticketCell = ViewUtils.byId(view, R.id.ticket_cell);

                ticketCell.setBackgroundResource(R.drawable.purchase_cell_border_selected);

                selectedPos = position;
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener or an event, confirm only closes the dialog.
                if (mListener != null && event != null) {
                    // sanity check
                    List<Tournament.LiveEvent.TicketOffer> offers = ((TicketOfferAdapter) ticketList.getAdapter()).offers;
                    // Out-of-range indexes fall back to the first offer. For example, with 3
                    // offers the valid range is 0 to 2, so a selectedPos of 5 fails the check and
                    // becomes 0.
                    if (selectedPos < 0 || selectedPos > offers.size() - 1) {
                        selectedPos = 0;
                    }
                    mListener.confirmPurchase(offers.get(selectedPos));
                }
                // Runs whether or not the listener was called, after confirmPurchase returns.
                PurchaseEntriesDialog.this.getDialog().dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseEntriesDialog.this.getDialog().dismiss();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(purchasedialogView);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Stores the context that getView passes to FontManager.cashSpan when formatting prices.
     */
    public void setContect(Context context) {
        mContext = context;
    }

    public void setPurchaseEntriesListener(PurchaseEntriesListener listener) {
        mListener = listener;
    }

    /**
     * If another fragment under TAG exists and is a DialogFragment, it is dismissed before this
     * one is shown. A null manager only logs a warning and nothing is shown.
     */
    public void show(FragmentManager manager) {
        if (manager != null) {
            Fragment alreadyOpenDialog = manager.findFragmentByTag(TAG);
            if (alreadyOpenDialog != null && alreadyOpenDialog instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment)alreadyOpenDialog;

                dialog.dismiss();
            }
            this.show(manager, TAG);
        } else {
            Timber.w("FragmentManager == null, cannot show GeneralAlertDialog!");
        }
    }

    /**
     * Inner, non-static adapter, so getView can use the outer dialog's mContext and getString. Its
     * offers list is what the confirm button indexes with selectedPos.
     */
    class TicketOfferAdapter extends BaseAdapter {
        List<Tournament.LiveEvent.TicketOffer> offers;

        Context context;

        public TicketOfferAdapter(Context con, List<Tournament.LiveEvent.TicketOffer> offers) {
            this.context = con;

            this.offers = offers;

            // Writes the static inflater shared by the class; getView depends on it having been
            // set here.
            inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.offers.size();
        }

        @Override
        public Object getItem(int position) {
            return this.offers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, matching the index stored in selectedPos.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            // A recycled row is reused as is; a new one is inflated only when none is given.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.dialog_cell_ticket_offer, null);
            }

            TextView name = ViewUtils.byId(vi, R.id.tier_name);
            TextView price = ViewUtils.byId(vi, R.id.amount);
            TextView entries = ViewUtils.byId(vi, R.id.entries);

            Tournament.LiveEvent.TicketOffer offer = this.offers.get(position);

            name.setText(offer.getTitle());

            // Shows the amount with a dollar sign and two decimals; for example, an amount of 4.5
            // becomes "$4.50".
            price.setText(FontManager.cashSpan(mContext, String.format("$%.2f", offer.getAmount())));

            entries.setText(String.format(getString(R.string.skz_entry_number_format), offer.getEntries()));

            return vi;
        }
    }

    /**
     * Receives the offer chosen when the user confirms the purchase.
     */
    public interface PurchaseEntriesListener {
        public void confirmPurchase(Tournament.LiveEvent.TicketOffer offer);
    }

}
