/*
 * Lists the messages of one support ticket in a RecyclerView, inflating a details card per row and
 * setting its text from each item's message. The list passed in is held by reference, and its size
 * is the row count.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;

import java.util.List;

public class SupportMessageDetailsAdapter extends RecyclerView.Adapter<SupportMessageDetailsHolder> {
    List<SupportTicket> comments;

    public SupportMessageDetailsAdapter(List<SupportTicket> comments) {
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(SupportMessageDetailsHolder holder, int position) {
        // Each message is itself a SupportTicket; only its message text is shown.
        SupportTicket item = comments.get(position);
        holder.mMessage.setText(item.getMessage());
    }

    @Override
    public SupportMessageDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.support_message_details_card, parent, false);
        return new SupportMessageDetailsHolder(view);
    }
}
