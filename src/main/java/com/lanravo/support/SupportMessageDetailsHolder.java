/*
 * Holds the message text view of one support details card, looked up once when the holder is
 * created so binding needn't search the layout again.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanravo.R;
import com.lanravo.widget.FontTextView;

/**
 * A {@link android.support.v7.widget.RecyclerView.ViewHolder} for support ticket messages.
 */
public class SupportMessageDetailsHolder extends RecyclerView.ViewHolder {
    FontTextView mMessage;

    public SupportMessageDetailsHolder(View itemView) {
        super(itemView);
        mMessage = (FontTextView) itemView.findViewById(R.id.skz_message_details_text);
    }
}
