/*
 * Renders BalanceItem rows in an ArrayAdapter, reusing recycled rows and setting every view on
 * each call so nothing from a previous item is left behind. Colours come from the item: its
 * background resource, and a gradient picked from its currency flags.
 */
package com.lanravo.userBalance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.DateUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the balance history rows: the game's icon, the transaction and its date, the currency,
 * the amount and the balance after it, in the colours of the currency (cash, Z, or plain for
 * Ticketz).
 */
public class BalanceItemAdapter extends ArrayAdapter<BalanceItem> {

    private final LayoutInflater mInflater;

    public BalanceItemAdapter(Context context, ArrayList<BalanceItem> items) {
        // Resource 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : mInflater.inflate(R.layout.skz_balance_item, parent, false);
        BalanceItem item = getItem(position);
        Context context = row.getContext();

        // A zero grayBackground falls back to the white colour resource. Setting the colour on
        // every call keeps a recycled row from showing another item's shading.
        row.setBackgroundColor(context.getResources().getColor(
                item.grayBackground != 0 ? item.grayBackground : R.color.balance_item_white));
        ImageView icon = ViewUtils.byId(row, R.id.skz_balance_item_icon);
        Picasso.with(context).load(item.iconUrl).into(icon);
        ((TextView) ViewUtils.byId(row, R.id.skz_balance_item_title)).setText(item.title);
        ((TextView) ViewUtils.byId(row, R.id.skz_balance_item_date)).setText(
                DateUtils.toCurrentSystemDateFormat(context, item.createdAt));
        ((TextView) ViewUtils.byId(row, R.id.skz_balance_item_label)).setText(item.tabLabel);

        // Ticketz takes precedence over the Z flag: an item with both set gets 0, an item with
        // only isZ gets the Z gradient, and one with neither gets the cash gradient.
        int gradient = item.isTicketz ? 0 : item.isZ ? R.array.z_gradient_colors : R.array.cash_gradient_colors;
        FontTextView amount = ViewUtils.byId(row, R.id.skz_balance_item_amount);
        amount.setText(item.amountText);
        amount.setGradient(gradient);
        FontTextView balance = ViewUtils.byId(row, R.id.skz_balance_item_balance);
        balance.setText(item.balanceText);
        balance.setGradient(gradient);
        return row;
    }
}
