/*
 * Models one transaction both as a request the app builds and as a record it receives. Gson reads
 * and writes the @Expose fields, and Android's Parcel carries instances between components. Each
 * static factory sets type (or state) plus only the fields that kind of request needs, leaving the
 * rest null. Received instances are read through getters, and getCreatedAt turns the created_at
 * string into a Date through the shared PARSER and caches it. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order, since a Parcel holds no field names.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Transaction implements Parcelable {

  // Parses created_at as a UTC timestamp without milliseconds or time zone info.
  public static final SimpleDateFormat PARSER =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  static {
    // The pattern carries no zone, so without this the device's default zone would apply and a
    // stamp of 12:00:00 would become noon local time instead of noon UTC.
    PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Expose
  private String id;
  @Expose
  private String state;
  @Expose
  private String game_id;
  @Expose
  private String game_icon_url;
  @Expose
  private Double cash_amount;
  @Expose
  private Double bonus_cash_amount;
  @Expose
  private Double cash_balance;
  @Expose
  private Integer z_amount;
  @Expose
  private Integer z_balance;
  @Expose
  private Integer ticketz_amount;
  @Expose
  private Integer ticketz_balance;
  @Expose
  private String created_at;
  private Date createdAtDate;
  @Expose
  private String type;
  @Expose
  private String match_id;
  @Expose
  private String user_id;
  // Input
  // -----
  // Used for credit card transactions.
  @Expose
  private String card_number;
  @Expose
  private Integer security_code;
  @Expose
  private Integer exp_month;
  @Expose
  private Integer exp_year;
  @Expose
  private String zip;
  @Expose
  private String offer_id;
  @Expose
  private String promo_code;
  @Expose
  private Boolean store_payment_info;
  @Expose
  private Boolean use_stored_payment_info;
  // Used for Paypal transactions.
  @Expose
  private String payment_id;
  // Used for Withdrawal transactions.
  @Expose
  private Double amount;
  @Expose
  private String withdrawal_code;
  // Used for claiming ticketz prize.
  @Expose
  private String prize_id;
  // Used for claiming Z incentive.
  @Expose
  private String incentive_id;

  /**
   * No-argument constructor used by every factory below; all fields start null.
   */
  public Transaction() {

  }

  /**
   * Create a transaction claiming the free Z.
   */
  public static Transaction claimFreeZ() {
    Transaction t = new Transaction();
    // Only type is set; the request carries no amount or id.
    t.type = "FREE_Z";
    return t;
  }

  /**
   * Claim the incentive Z.
   */
  public static Transaction claimIncentiveZ(String incentiveId) {
    Transaction t = new Transaction();
    t.type = "Z_INCENTIVE";
    t.incentive_id = incentiveId;
    return t;
  }

  /**
   * Create claim ticketz prize Transaction.
   *
   * @return a claim ticketz prize transaction instance
   */
  public static Transaction createClaimTicketzPrize(TicketzPrize prize) {
    Transaction t = new Transaction();
    t.type = "TICKETZ_PRIZE";
    // prize is dereferenced directly, so a null prize throws NullPointerException.
    t.prize_id = prize.getId();
    return t;
  }

  /**
   * Create a credit deposit Transaction.
   *
   * @return a credit deposit transaction instance
   */
  public static Transaction createCreditDeposit(String offerId, String promoCode, String cardNumber,
      String expMonth, String expYear, String securityCode, String zipCode,
      boolean storePaymentInfo) {
    Transaction t = new Transaction();
    t.type = "DEPOSIT_CREDIT_CARD";
    t.offer_id = offerId;
    t.promo_code = promoCode;
    t.card_number = cardNumber;
    // Integer.parseInt throws NumberFormatException for empty or non-digit text such as "ab", so
    // callers must pass digits only; "07" becomes 7.
    t.exp_month = Integer.parseInt(expMonth);
    // Expects a two-digit year: "27" becomes 2027, while a four-digit "2027" would become 4027.
    t.exp_year = Integer.parseInt(expYear) + 2000; // convert YY to YYYY.
    // Leading zeros are lost in the Integer, so "012" is stored as 12.
    t.security_code = Integer.parseInt(securityCode);
    t.zip = zipCode;
    t.store_payment_info = storePaymentInfo;
    return t;
  }

  /**
   * Create a credit deposit Transaction.
   *
   * @return a credit deposit transaction instance
   */
  public static Transaction createCreditDepositUsingStoredInfo(String offerId, String promoCode) {
    Transaction t = new Transaction();
    t.type = "DEPOSIT_CREDIT_CARD";
    t.offer_id = offerId;
    t.promo_code = promoCode;
    // Card fields stay null; both payment-info flags are set true.
    t.store_payment_info = true;
    t.use_stored_payment_info = true;
    return t;
  }

  /**
   * Create a paypal deposit Transaction.
   *
   * @return a paypal deposit transaction instance
   */
  public static Transaction createPayPalDeposit(String offerId, String promoCode, String paymentId) {
    Transaction t = new Transaction();
    t.type = "DEPOSIT_PAYPAL_CLIENT";
    t.offer_id = offerId;
    t.promo_code = promoCode;
    t.payment_id = paymentId;
    return t;
  }

  /**
   * Create a withdrawal Transaction.
   *
   * @return a withdrawal transaction instance
   */
  public static Transaction createWithdrawalTransaction(double amount, String withdrawalCode) {
    Transaction t = new Transaction();
    t.type = "WITHDRAWAL";
    // The primitive amount is boxed into the Double field, so a withdrawal built here never has a
    // null amount.
    t.amount = amount;
    if (withdrawalCode != null) {
      t.withdrawal_code = withdrawalCode;
    }
    return t;
  }

  /**
   * Create incentives transaction to download the incentive token.
   *
   * @param offerId the offer id of the incentive offer to download
   * @return an incentive token transaction instance
   */
  public static Transaction downloadIncentiveToken(String offerId) {
    Transaction t = new Transaction();
    // Unlike the other factories, this sets state rather than type, which stays null.
    t.state = "PENDING";
    t.offer_id = offerId;
    return t;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public Double getAmount() {
    return amount;
  }

  public Double getBonusCashAmount() {
    return bonus_cash_amount;
  }

  public String getCardNumber() {
    return card_number;
  }

  public Double getCashAmount() {
    return cash_amount;
  }

  public Double getCashBalance() {
    // Unlike the other amount getters, a missing cash_balance is reported as 0 rather than null,
    // so callers can unbox it directly.
    return cash_balance == null ? 0 : cash_balance;
  }

  public Date getCreatedAt() {
    // Parsed lazily on the first call. The ParsePosition overload returns null instead of throwing
    // on bad text, and a null result is not cached, so the next call parses again. A null
    // created_at throws NullPointerException. Text after the seconds is ignored, so a stamp ending
    // in seconds then .123Z parses with the milliseconds and Z dropped.
    if (createdAtDate == null) {
      createdAtDate = PARSER.parse(created_at, new ParsePosition(0));
    }
    return createdAtDate;
  }

  public Integer getExpMonth() {
    return exp_month;
  }

  public Integer getExpYear() {
    return exp_year;
  }

  public String getGameIconUrl() {
    return game_icon_url;
  }

  public String getGameId() {
    return game_id;
  }

  public String getId() {
    return id;
  }

  public String getIncentiveId() {
    return incentive_id;
  }

  public String getMatchId() {
    return match_id;
  }

  public String getOfferId() {
    return offer_id;
  }

  public String getPaymentId() {
    return payment_id;
  }

  public String getPrizeId() {
    return prize_id;
  }

  public String getPromoCode() {
    return promo_code;
  }

  public Integer getSecurityCode() {
    return security_code;
  }

  public Integer getTicketzAmount() {
    return ticketz_amount;
  }

  public Integer getTicketzBalance() {
    return ticketz_balance;
  }

  public String getType() {
    return type;
  }

  public String getUserId() {
    return user_id;
  }

  public String getWithdrawalCode() {
    return withdrawal_code;
  }

  public Integer getZAmount() {
    return z_amount;
  }

  public Integer getZBalance() {
    return z_balance;
  }

  public String getZipCode() {
    return zip;
  }

  /**
   * Returns the boxed flag, which is null unless a credit-card factory or the received data set
   * it; unboxing a null into a boolean throws NullPointerException.
   */
  public Boolean hasStorePaymentInfo() {
    return store_payment_info;
  }

  public Boolean useStoredPaymentInfo() {
    return use_stored_payment_info;
  }

  /**
   * Each boxed number and Boolean goes through writeValue, which writes a type tag and handles
   * null, so null fields survive the round trip; createdAtDate is not written.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(state);
    dest.writeString(game_id);
    dest.writeString(game_icon_url);
    dest.writeValue(cash_amount);
    dest.writeValue(bonus_cash_amount);
    dest.writeValue(cash_balance);
    dest.writeValue(z_amount);
    dest.writeValue(z_balance);
    dest.writeValue(ticketz_amount);
    dest.writeValue(ticketz_balance);
    dest.writeString(created_at);
    dest.writeString(type);
    dest.writeString(match_id);
    dest.writeString(user_id);
    dest.writeString(card_number);
    dest.writeValue(security_code);
    dest.writeValue(exp_month);
    dest.writeValue(exp_year);
    dest.writeString(zip);
    dest.writeString(offer_id);
    dest.writeString(promo_code);
    dest.writeValue(store_payment_info);
    dest.writeValue(use_stored_payment_info);
    dest.writeString(payment_id);
    dest.writeValue(amount);
    dest.writeString(withdrawal_code);
    dest.writeString(prize_id);
    dest.writeString(incentive_id);
  }

  /**
   * Required by the Parcelable contract; the Android framework calls it to rebuild single
   * instances and arrays.
   */
  public static final Parcelable.Creator<Transaction> CREATOR =
      new Parcelable.Creator<Transaction>() {

    public Transaction createFromParcel(Parcel in) {
      return new Transaction(in);
    }

    public Transaction[] newArray(int size) {
      return new Transaction[size];
    }
  };

  /**
   * Reads in exactly the order writeToParcel writes, and each readValue cast matches the type
   * written there. Reordering or adding a field on one side only would shift every later read.
   */
  private Transaction(Parcel in) {
    id = in.readString();
    state = in.readString();
    game_id = in.readString();
    game_icon_url = in.readString();
    cash_amount = (Double) in.readValue(Double.class.getClassLoader());
    bonus_cash_amount = (Double) in.readValue(Double.class.getClassLoader());
    cash_balance = (Double) in.readValue(Double.class.getClassLoader());
    z_amount = (Integer) in.readValue(Integer.class.getClassLoader());
    z_balance = (Integer) in.readValue(Integer.class.getClassLoader());
    ticketz_amount = (Integer) in.readValue(Integer.class.getClassLoader());
    ticketz_balance = (Integer) in.readValue(Integer.class.getClassLoader());
    created_at = in.readString();
    type = in.readString();
    match_id = in.readString();
    user_id = in.readString();
    card_number = in.readString();
    security_code = (Integer) in.readValue(Integer.class.getClassLoader());
    exp_month = (Integer) in.readValue(Integer.class.getClassLoader());
    exp_year = (Integer) in.readValue(Integer.class.getClassLoader());
    zip = in.readString();
    offer_id = in.readString();
    promo_code = in.readString();
    store_payment_info = (Boolean) in.readValue(Boolean.class.getClassLoader());
    use_stored_payment_info = (Boolean) in.readValue(Boolean.class.getClassLoader());
    payment_id = in.readString();
    amount = (Double) in.readValue(Double.class.getClassLoader());
    withdrawal_code = in.readString();
    prize_id = in.readString();
    incentive_id = in.readString();
  }
}
