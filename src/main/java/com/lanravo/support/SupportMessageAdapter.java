/*
 * Shows a list of support tickets in a RecyclerView, one card per ticket with its creation date
 * and subject. onCreateViewHolder inflates the card, and onBindViewHolder fills it, reformatting
 * the stored date through formatDate. It also hands the ticket itself to the holder, so a tap can
 * open that ticket's details.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;
import timber.log.Timber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An {@link android.support.v7.widget.RecyclerView.Adapter} for support messages.
 */
public class SupportMessageAdapter extends RecyclerView.Adapter<SupportMessageHolder> {
    /**
     * The constructor keeps this list by reference, so later changes to it appear only after the
     * adapter is notified.
     */
    List<SupportTicket> items;

    public SupportMessageAdapter(List<SupportTicket> items) {
        this.items = items;
    }

    /**
     * Reads the first ten characters as yyyy-MM-dd and writes them as M/d/yy, so month and day
     * lose leading zeros and the year keeps two digits. A value that fails to parse is logged, and
     * an empty string is returned.
     */
    public static String formatDate(String datein) {
        final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateStr = "";
        try {
            final Date date = inputFormat.parse(datein.substring(0, 10));
            final SimpleDateFormat outputFormat = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
            dateStr = outputFormat.format(date);
        } catch (ParseException e) {
            Timber.e(e, "Could not parse date");
        }
        return dateStr;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SupportMessageHolder holder, int position) {
        // The holder keeps the bound ticket so its click listener can open the one currently
        // shown.
        SupportTicket item = items.get(position);
        holder.mDate.setText(formatDate(item.getCreated_at()));
        holder.mSubject.setText(item.getSubject());
        holder.supportTicket = item;
    }

    @Override
    public SupportMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.support_message_card, parent, false);
        return new SupportMessageHolder(view);
    }
}
