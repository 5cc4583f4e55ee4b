/*
 * Holds the request body for buying event entries: the chosen ticket offer plus either new card
 * details or flags to reuse stored payment info. The snake_case field names become JSON keys under
 * Gson's default naming. Two factories fill the fields for the stored-card and new-card cases, and
 * the Parcel constructor and writeToParcel carry the same nine fields in one fixed order.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class PurchaseEntries implements Parcelable {
    @Expose
    private String card_number;
    @Expose
    private String exp_month;
    @Expose
    private String exp_year;
    @Expose
    private Integer live_event_ticket_offer;
    @Expose
    private String payment_info;
    @Expose
    private String security_code;
    @Expose
    private boolean store_payment_info;
    @Expose
    private boolean use_stored_payment_info;
    @Expose
    private String zip;

    /**
     * Reads the offer as a nullable Integer and the two flags as single bytes, in the order
     * writeToParcel writes them.
     */
    protected PurchaseEntries(Parcel in) {
        live_event_ticket_offer = (Integer) in.readValue(Integer.class.getClassLoader());
        card_number = in.readString();
        security_code = in.readString();
        exp_month = in.readString();
        exp_year = in.readString();
        zip = in.readString();
        payment_info = in.readString();
        store_payment_info = in.readByte() != 0;
        use_stored_payment_info = in.readByte() != 0;
    }

    public PurchaseEntries(){

    }

    /**
     * Sets only the offer and turns both flags on; card, expiry, code and zip stay null.
     */
    public static PurchaseEntries createCreditDepositUsingStoredInfo(int buyInChoice) {
        PurchaseEntries purchaseEntries = new PurchaseEntries();
        purchaseEntries.live_event_ticket_offer = buyInChoice;
        purchaseEntries.store_payment_info = true;
        purchaseEntries.use_stored_payment_info = true;
        return purchaseEntries;
    }

    /**
     * Expects expiration as two month digits followed by a two-digit year, e.g. "0927" gives
     * exp_month "09" and exp_year "2027". A value shorter than two characters throws
     * StringIndexOutOfBoundsException, and a non-numeric year part throws NumberFormatException.
     * payment_info is left null.
     */
    public static PurchaseEntries createPurchaseEntries(int buyInChoice, String cardNumber, String csc, String expiration, String zip, boolean storeCard, boolean useStoredCard) {
        PurchaseEntries purchaseEntries = new PurchaseEntries();
        purchaseEntries.live_event_ticket_offer = buyInChoice;
        purchaseEntries.card_number = cardNumber;
        String expiryMonth = expiration.substring(0, 2);
        String expiryYear = String.valueOf(Integer.parseInt(expiration.substring(2)) + 2000);

        purchaseEntries.exp_month = expiryMonth;
        purchaseEntries.exp_year = expiryYear;

        purchaseEntries.security_code = csc;
        purchaseEntries.store_payment_info = storeCard;
        purchaseEntries.use_stored_payment_info = useStoredCard;
        purchaseEntries.zip = zip;

        return purchaseEntries;
    }

    public static final Creator<PurchaseEntries> CREATOR = new Creator<PurchaseEntries>() {
        @Override
        public PurchaseEntries createFromParcel(Parcel in) {
            return new PurchaseEntries(in);
        }

        @Override
        public PurchaseEntries[] newArray(int size) {
            return new PurchaseEntries[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCard_number() {
        return card_number;
    }

    public String getExp_month() {
        return exp_month;
    }

    public String getExp_year() {
        return exp_year;
    }

    /**
     * Unboxes the offer, so it throws when the offer was never set, as after the no-arg
     * constructor.
     */
    public int getLive_event_ticket_offer() {
        return live_event_ticket_offer;
    }

    public String getPayment_info() {
        return payment_info;
    }

    public String getSecurity_code() {
        return security_code;
    }

    public Boolean getStore_payment_info() {
        return store_payment_info;
    }

    public String getZip() {
        return zip;
    }

    public boolean isUse_stored_payment_info() {
        return use_stored_payment_info;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(live_event_ticket_offer);
        dest.writeString(card_number);
        dest.writeString(security_code);
        dest.writeString(exp_month);
        dest.writeString(exp_year);
        dest.writeString(zip);
        dest.writeString(payment_info);
        // Booleans are stored as 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (store_payment_info ? 1 : 0));
        dest.writeByte((byte) (use_stored_payment_info ? 1 : 0));
    }
}
