/*
 * Holds the store payload: total winnings, purchase offers, incentives, the free Z timer, accepted
 * payment types, a stored card, withdrawal fees and PayPal credentials. Every class here is
 * Parcelable, and each CREATOR reads values in exactly the order its writeToParcel writes them, so
 * adding or moving a field means changing both places together. Store writes its Offer and
 * Incentive lists as typed lists, and its StoredCard and PayPal as Parcelables that may be null.
 * PayPal turns its client id and environment code into a cached PayPal SDK configuration and a
 * service Intent.
 */
package com.lanravo.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.ArrayList;
import java.util.List;

public class Store implements Parcelable {
    @Expose
    private int total_winnings;

    /**
     * Starts as an empty list, which CREATOR relies on because readTypedList fills an existing
     * list instead of creating one; incentives below works the same way.
     */
    @Expose
    private List<Offer> offers = new ArrayList<>();

    @Expose
    private List<Incentive> incentives = new ArrayList<>();

    /**
     * These are the two values PAYMENT_TYPE may hold. Because PAYMENT_TYPE is fixed to TYPE_LIVE,
     * PayPal.getConfiguration takes the branch that picks sandbox or live from the environment
     * field, and the mock branch is not reached.
     */
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_MOCK = "mock";

    // Payment type this build is configured with
    private static final String PAYMENT_TYPE = TYPE_LIVE;

    @Expose
    private boolean free_z_available;

    @Expose
    private int free_z_amount;

    @Expose
    private int free_z_cooldown;

    @Expose
    private int seconds_to_free_z;

    @Expose
    private boolean account_upgrade_required;

    @Expose
    private String[] payment_types;

    @Expose
    private StoredCard stored_card;

    @Expose
    private float withdrawal_fee;

    @Expose
    private float withdrawal_fee_threshold;

    @Expose
    private Store.PayPal paypal;

    public int getTotalWinnings() {
        return total_winnings;
    }

    public boolean isFreeZAvailable() {
        return free_z_available;
    }

    public int getFreeZCooldown() {
        return free_z_cooldown;
    }

    public int getFreeZAmount() {
        return free_z_amount;
    }

    public int getSecondsToFreeZ() {
        return seconds_to_free_z;
    }

    /**
     * Divides the seconds remaining by the cooldown, so 30 seconds with a 120 second cooldown
     * gives 0.25. A zero cooldown gives NaN or Infinity from float division rather than throwing.
     */
    public float getFreeZProgress() {
        return seconds_to_free_z / (float) free_z_cooldown;
    }

    public boolean isAccountUpgradeRequired() {
        return account_upgrade_required;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this Store;
     * getIncentives and getPaymentTypes hand out their fields the same way.
     */
    public List<Offer> getOffers() {
        return offers;
    }

    public List<Incentive> getIncentives() {
        return incentives;
    }

    public String[] getPaymentTypes() {
        return payment_types;
    }

    /**
     * Returns null both when no card was sent and when the card lacks its last four digits or its
     * zip, so callers only ever see a card that passes isValid.
     */
    public StoredCard getStoredCard() {
        return (stored_card == null || !stored_card.isValid()) ? null : stored_card;
    }

    public float getWithdrawalFee() {
        return withdrawal_fee;
    }

    public float getWithdrawalFeeThreshold() {
        return withdrawal_fee_threshold;
    }

    public PayPal getPayPalCredentials() {
        return paypal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The six scalar fields go first, then the nested lists and objects; CREATOR reads them
        // back in this same sequence.
        dest.writeInt(total_winnings);
        // Each boolean is written as one byte, 1 for true and 0 for false, because it is read back
        // with readByte.
        dest.writeByte((byte) (free_z_available ? 1 : 0));
        dest.writeInt(free_z_amount);
        dest.writeInt(free_z_cooldown);
        dest.writeInt(seconds_to_free_z);
        dest.writeByte((byte) (account_upgrade_required ? 1 : 0));
        dest.writeTypedList(offers);
        dest.writeTypedList(incentives);
        // writeStringArray accepts a null array, and createStringArray returns null for it, so a
        // missing payment_types stays null after a round trip.
        dest.writeStringArray(payment_types);
        // writeParcelable records either the object's class name or a null marker, so a null
        // stored_card or paypal comes back as null. The flag 0 passes no write hints.
        dest.writeParcelable(stored_card, 0);
        dest.writeFloat(withdrawal_fee);
        dest.writeFloat(withdrawal_fee_threshold);
        dest.writeParcelable(paypal, 0);
    }

    public static Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel source) {
            // A fresh Store is built first so that its offers and incentives lists already exist
            // when readTypedList fills them. Reading any field out of turn would shift every later
            // value.
            Store store = new Store();
            store.total_winnings = source.readInt();
            // Any nonzero byte reads as true, matching the 1 or 0 written above.
            store.free_z_available = source.readByte() != 0;
            store.free_z_amount = source.readInt();
            store.free_z_cooldown = source.readInt();
            store.seconds_to_free_z = source.readInt();
            store.account_upgrade_required = source.readByte() != 0;
            source.readTypedList(store.offers, Offer.CREATOR);
            source.readTypedList(store.incentives, Incentive.CREATOR);
            store.payment_types = source.createStringArray();
            // Each nested Parcelable is read with its own class's loader so that its CREATOR can
            // be resolved.
            store.stored_card = source.readParcelable(StoredCard.class.getClassLoader());
            store.withdrawal_fee = source.readFloat();
            store.withdrawal_fee_threshold = source.readFloat();
            store.paypal = source.readParcelable(PayPal.class.getClassLoader());
            return store;
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    public static class Offer implements Parcelable {
        @Expose
        private String id;

        @Expose
        private float amount;

        @Expose
        private float bonus;

        public String getId() {
            return id;
        }

        public float getAmount() {
            return amount;
        }

        public float getBonus() {
            return bonus;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeFloat(amount);
            dest.writeFloat(bonus);
        }

        public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
            @Override
            public Offer createFromParcel(Parcel source) {
                Offer offer = new Offer();
                offer.id = source.readString();
                offer.amount = source.readFloat();
                offer.bonus = source.readFloat();
                return offer;
            }

            @Override
            public Offer[] newArray(int size) {
                return new Offer[size];
            }
        };

        /**
         * Rounds both numbers to whole values, so amount 10 and bonus 2.4 print as "$10+ 2".
         */
        @Override
        public String toString() {
            return String.format("$%.0f+ %.0f", amount, bonus);
        }

        /**
         * Builds an Offer from a React Native bridge map and returns null for a null map. The
         * double values read from the map are narrowed to float.
         */
        public static Offer createFromReadableMap(ReadableMap map) {
            if (map == null) {
                return null;
            }
            Offer offer = new Offer();

            offer.id = map.getString("id");
            offer.amount = (float) map.getDouble("amount");
            offer.bonus = (float) map.getDouble("bonus");

            return offer;
        }
    }

    /**
     * Carries an incentive's display text, its integer Z value, ad unit ids for portrait and
     * landscape, and download identifiers, all as strings except the Z value.
     */
    public static class Incentive implements Parcelable {
        @Expose
        private String id;

        @Expose
        private String type;

        @Expose
        private String name;

        @Expose
        private int z_value;

        @Expose
        private String picture_url;

        @Expose
        private String description;

        @Expose
        private String ad_provider;

        @Expose
        private String ad_unit_portrait;

        @Expose
        private String ad_unit_landscape;

        @Expose
        private String download_link;

        @Expose
        private String download_app_id;

        @Expose
        private String download_game_id;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getZValue() {
            return z_value;
        }

        public String getPictureUrl() {
            return picture_url;
        }

        public String getDescription() {
            return description;
        }

        public String getAdProvider() {
            return ad_provider;
        }

        public String getAdUnitPortrait() {
            return ad_unit_portrait;
        }

        public String getAdUnitLandscape() {
            return ad_unit_landscape;
        }

        public String getDownloadLink() {
            return download_link;
        }

        public String getDownloadAppId() {
            return download_app_id;
        }

        public String getDownloadGameId() {
            return download_game_id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // z_value is written between type and name, not in declaration order. CREATOR reads it
            // in that same slot, so the two methods must change together.
            dest.writeString(id);
            dest.writeString(type);
            dest.writeInt(z_value);
            dest.writeString(name);
            dest.writeString(picture_url);
            dest.writeString(description);
            dest.writeString(ad_provider);
            dest.writeString(ad_unit_portrait);
            dest.writeString(ad_unit_landscape);
            dest.writeString(download_link);
            dest.writeString(download_app_id);
            dest.writeString(download_game_id);
        }

        public static final Parcelable.Creator<Incentive> CREATOR = new Parcelable.Creator<Incentive>() {
            @Override
            public Incentive createFromParcel(Parcel source) {
                Incentive location = new Incentive();
                location.id = source.readString();
                location.type = source.readString();
                location.z_value = source.readInt();
                location.name = source.readString();
                location.picture_url = source.readString();
                location.description = source.readString();
                location.ad_provider = source.readString();
                location.ad_unit_portrait = source.readString();
                location.ad_unit_landscape = source.readString();
                location.download_link = source.readString();
                location.download_app_id = source.readString();
                location.download_game_id = source.readString();
                return location;
            }

            @Override
            public Incentive[] newArray(int size) {
                return new Incentive[size];
            }
        };
    }

    /**
     * Keeps the last four card digits and a zip as nullable values. isValid requires both of them
     * to be set.
     */
    public static class StoredCard implements Parcelable {
        @Expose
        private Integer last_four;

        @Expose
        private String zip;

        /**
         * Unboxes last_four, so call this only when isValid is true; a null value throws
         * NullPointerException.
         */
        public int getLastFour() {
            return last_four;
        }

        public boolean isValid() {
            return last_four != null && zip != null;
        }

        public String getZip() {
            return zip;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each nullable field is preceded by a presence byte: 0 stands for null, and 1 is
            // followed by the value, since writeInt cannot carry a null Integer.
            if (last_four == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(last_four);
            }
            if (zip == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeString(zip);
            }
        }

        public static final Parcelable.Creator<StoredCard> CREATOR = new Parcelable.Creator<StoredCard>() {
            @Override
            public StoredCard createFromParcel(Parcel source) {
                StoredCard card = new StoredCard();
                // Reads the presence byte first and reads the value only when that byte is
                // nonzero, mirroring writeToParcel.
                card.last_four = source.readByte() == 0 ? null : source.readInt();
                card.zip = source.readByte() == 0 ? null : source.readString();
                return card;
            }

            @Override
            public StoredCard[] newArray(int size) {
                return new StoredCard[size];
            }
        };
    }

    /**
     * Holds the PayPal client id and environment code sent with the store, and builds the SDK
     * configuration and service Intent from them on first use.
     */
    public static class PayPal implements Parcelable {
        public String client_id;

        public int environment; // 0: Sandbox 1: Live

        /**
         * These two caches are not written to the parcel, so an unparcelled PayPal rebuilds them
         * on first use.
         */
        private Intent mIntent;
        private PayPalConfiguration mConfig;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only environment and client_id are written, environment first, and CREATOR reads
            // them back in that order.
            dest.writeInt(environment);
            dest.writeString(client_id);
        }

        public static final Parcelable.Creator<PayPal> CREATOR = new Parcelable.Creator<PayPal>() {
            @Override
            public PayPal createFromParcel(Parcel source) {
                PayPal paypal = new PayPal();
                paypal.environment = source.readInt();
                paypal.client_id = source.readString();
                return paypal;
            }

            @Override
            public PayPal[] newArray(int size) {
                return new PayPal[size];
            }
        };

        /**
         * Builds the configuration once and returns the cached object afterward, so later changes
         * to client_id or environment are not picked up. Credit cards are switched off. With
         * PAYMENT_TYPE set to live, environment 0 selects sandbox, and any other value, such as 1,
         * selects live.
         */
        public PayPalConfiguration getConfiguration() {
            if (mConfig == null) {
                mConfig = new PayPalConfiguration()
                        .clientId(client_id);
                mConfig.acceptCreditCards(false);
                if (TYPE_MOCK.equals(PAYMENT_TYPE)) {
                    mConfig.environment(TYPE_MOCK);
                } else if (TYPE_LIVE.equals(PAYMENT_TYPE)) {
                    if (this.environment == 0) { // 0: Sandbox 1: Live
                        mConfig.environment("sandbox");
                    } else {
                        mConfig.environment("live");
                    }
                }
            }
            return mConfig;
        }

        /**
         * Caches the Intent from the first call, so the Context passed on later calls is ignored.
         * The Intent targets PayPalService and carries the configuration under the SDK's
         * configuration extra key.
         */
        public Intent getServiceIntent(Context context) {
            if (mIntent == null) {
                mIntent = new Intent(context, PayPalService.class);
                mIntent.putExtra("com.paypal.android.sdk.paypalConfiguration", getConfiguration());
            }
            return mIntent;
        }
    }
}
