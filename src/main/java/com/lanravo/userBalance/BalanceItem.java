package com.lanravo.userBalance;

import java.util.Date;

/**
 * One row of the balance history: a transaction as shown, its amount and the balance after it
 * already formatted, and which currency it moved (cash, Z, or Ticketz, which counts as Z too).
 */
public class BalanceItem {

    final String iconUrl;
    final String title;
    final Date createdAt;
    final String amountText;
    final String balanceText;
    final boolean isZ;
    /**
     * A Ticketz row may also have isZ set. The adapter checks isTicketz first and shows such a row
     * in plain colours.
     */
    final boolean isTicketz;
    final String tabLabel;
    /**
     * Colour resource of the row's background, 0 for the plain one.
     */
    int grayBackground;

    public BalanceItem(String iconUrl, String title, Date createdAt, String amountText, String balanceText,
                       boolean isZ, boolean isTicketz, String tabLabel) {
        this.iconUrl = iconUrl;
        this.title = title;
        this.createdAt = createdAt;
        this.amountText = amountText;
        this.balanceText = balanceText;
        this.isZ = isZ;
        this.isTicketz = isTicketz;
        this.tabLabel = tabLabel;
    }

    /**
     * Shades the row (every other one) with the given colour resource.
     */
    public void setGrayBackground(int colorRes) {
        // Passing 0 brings back the plain white background.
        grayBackground = colorRes;
    }
}
