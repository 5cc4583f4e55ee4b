/*
 * Holds the date and subject views of one support ticket card and opens that ticket's details when
 * the card is tapped. The adapter sets supportTicket on each bind, and the click listener reads it
 * only at tap time, so a recycled holder opens the ticket it currently shows.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.SupportMessageDetailsFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.widget.FontTextView;

/**
 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} for support tickets.
 */
public class SupportMessageHolder extends RecyclerView.ViewHolder {
    FontTextView mDate;
    FontTextView mSubject;
    SupportTicket supportTicket;

    public SupportMessageHolder(View itemView) {
        super(itemView);
        mDate = (FontTextView) itemView.findViewById(R.id.skz_message_date);
        mSubject = (FontTextView) itemView.findViewById(R.id.skz_message_subject);
        // mListener is already set here because field initializers run before the constructor
        // body.
        itemView.setOnClickListener(mListener);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The card must sit inside a HomeActivity, or this cast of the view's context throws.
            SupportMessageDetailsFragment fragment = SupportMessageDetailsFragment.newInstance(supportTicket);
            ((HomeActivity) v.getContext()).navigateTo(fragment);
        }
    };
}
