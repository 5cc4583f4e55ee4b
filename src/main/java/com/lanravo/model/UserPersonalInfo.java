/*
 * A plain data holder that Gson maps to and from the server's JSON. Every field carries @Expose,
 * so a Gson set to serialize only exposed fields still reads and writes all of them, the nested
 * Address included. Callers read the object, change it through the setters and the shared Address,
 * then send the whole object back.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * The user's name, phone and shipping address, read and replaced as a whole
 * (UserApi.getUserPersonalInfo / updateUserPersonalInfo) by the profile and withdrawal screens.
 */
public class UserPersonalInfo {

    @Expose
    private String firstName;

    @Expose
    private String lastName;

    @Expose
    private String phoneNumber;

    @Expose
    private Address shippingAddress;

    /**
     * A no-argument constructor lets Gson create the object before it fills the fields.
     */
    public UserPersonalInfo() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Never null: a user without a stored address gets an empty one, which the screens fill in.
     */
    public Address getShippingAddress() {
        // The new Address is kept in the field, so edits made through the returned object stay
        // with this one and are sent with it. A Gson that skips nulls, as it does by default, then
        // writes an empty address object instead of leaving the key out.
        if (shippingAddress == null) {
            shippingAddress = new Address();
        }
        return shippingAddress;
    }

    /**
     * Null is accepted here; the getter replaces it with a fresh empty Address on the next read.
     */
    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public static class Address {

        @Expose
        private String addressLineOne;

        @Expose
        private String addressLineTwo;

        @Expose
        private String city;

        @Expose
        private String state;

        @Expose
        private String zip;

        /**
         * ISO 3166 two-letter code, for example "US".
         */
        @Expose
        private String country;

        /**
         * Needed for Gson, like the outer class's constructor.
         */
        public Address() {
        }

        public String getAddressLineOne() {
            return addressLineOne;
        }

        public void setAddressLineOne(String addressLineOne) {
            this.addressLineOne = addressLineOne;
        }

        public String getAddressLineTwo() {
            return addressLineTwo;
        }

        public void setAddressLineTwo(String addressLineTwo) {
            this.addressLineTwo = addressLineTwo;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZip() {
            return zip;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}
