/*
 * Describes a promo code with its type, cash and z amounts, deposit requirement, validity and use
 * count, built from a React Native ReadableMap, by Gson or from a Parcel. The fields are boxed so
 * a Parcel round trip keeps nulls, using writeValue and readValue in one fixed order. Getters that
 * return primitives unbox, so they need the matching field to be set.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

public class PromoCode implements Parcelable {

    public static final Parcelable.Creator<PromoCode> CREATOR = new Parcelable.Creator<PromoCode>() {

        @Override
        public PromoCode[] newArray(int size) {
            return new PromoCode[size];
        }

        @Override
        public PromoCode createFromParcel(Parcel in) {
            return new PromoCode(in);
        }
    };

    @Expose
    private String code;
    @Expose
    private Double cashAmount;
    @Expose
    private Boolean depositRequired;
    @Expose
    private Integer uses;
    @Expose
    private Boolean valid;
    @Expose
    private Integer zAmount;
    @Expose
    private String type;

    public PromoCode() {

    }

    /**
     * The read order type, uses, code, cashAmount, zAmount, valid, depositRequired must match
     * writeToParcel.
     */
    private PromoCode(Parcel in) {
        type = in.readString();
        uses = (Integer) in.readValue(Integer.class.getClassLoader());
        code = in.readString();
        cashAmount = (Double) in.readValue(Double.class.getClassLoader());
        zAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        valid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        depositRequired = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Reads snake_case keys and leaves uses null because the map path sets no uses value; setUses
     * can fill it later.
     */
    private PromoCode(ReadableMap map) {
        type = map.getString("type");
        depositRequired = map.getBoolean("deposit_required");
        code = map.getString("code");
        cashAmount = map.getDouble("cash_amount");
        zAmount = map.getInt("z_amount");
        valid = map.getBoolean("valid");
    }

    public static PromoCode createFromReadableMap(ReadableMap map) {
        PromoCode newPromoCode = null;
        if(map != null ) {
            newPromoCode = new PromoCode(map);
        }
        return newPromoCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same as getCashAmount: unboxes cashAmount, so a null value throws NullPointerException.
     */
    public double getAmount() {

        return cashAmount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public Integer getUses() {
        return uses;
    }

    public int getZAmount() {
        return zAmount;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    /**
     * Case-insensitive, so "percent" and "Percent" also count; a null type gives false.
     */
    public Boolean isPercent() {
        return "PERCENT".equalsIgnoreCase(getType());
    }

    /**
     * Unboxes valid, so it throws if the code was built without that value.
     */
    public boolean isValid() {
        return valid;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type);
        parcel.writeValue(uses);
        parcel.writeString(code);
        parcel.writeValue(cashAmount);
        parcel.writeValue(zAmount);
        parcel.writeValue(valid);
        parcel.writeValue(depositRequired);
    }
}
