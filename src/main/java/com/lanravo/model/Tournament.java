/*
 * Holds one tournament's data and its nested value types: custom prizes, live events with ticket
 * offers, ranked prizes and rules. Each type can be built from a React Native ReadableMap through
 * the static createFrom factories, or from an Android Parcel through its CREATOR. Each Parcel
 * constructor reads fields in exactly the order its writeToParcel writes them, and nested lists
 * and the live event are parcelled through the nested types' own CREATORs. The shared UTC PARSER
 * turns live event and ticket offer start and end strings into Dates on first request.
 * getValidOffers compares those Dates with the current time, while checks such as isCash and
 * isCustomPrize read only the stored fields.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Tournament implements Parcelable {

    /**
     * Parses timestamps that have no zone or fraction part, and is shared by the date getters of
     * LiveEvent and TicketOffer. The pattern carries no offset, so the static block below fixes
     * the zone to UTC. Without that, the same string would be read in the device's default zone
     * and give a different instant.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Rebuilds a tournament from a Parcel. A Parcel has no keys, so the reads must follow
     * writeToParcel field for field, and any shift misreads every later value. The list fields
     * start as fresh ArrayLists that readTypedList fills, so prizes, custom_prizes and rules are
     * non-null after this constructor.
     */
    private Tournament(Parcel in) {
        id = in.readString();
        type = in.readString();
        name = in.readString();
        description = in.readString();
        cash_fee = in.readFloat();
        z_fee = in.readInt();
        total_cash_prize = in.readFloat();
        total_z_prize = in.readInt();
        ticketz_prize = in.readInt();
        prizes = new ArrayList<Prize>();
        in.readTypedList(prizes, Prize.CREATOR);
        custom_prizes = new ArrayList<CustomPrize>();
        in.readTypedList(custom_prizes, CustomPrize.CREATOR);
        max_players = in.readInt();
        tutorial_image_url = in.readString();
        rules = new ArrayList<Rule>();
        in.readTypedList(rules, Rule.CREATOR);
        turn_based_type = in.readString();
        unlimited_score_type = in.readString();
        unlimited_score_type_message = in.readString();
        entries_required = in.readInt();
        // Pairs with writeValue in writeToParcel, which records either a null marker or the
        // object's class, so LiveEvent.CREATOR can rebuild it. A tournament written without a live
        // event comes back with live_event null.
        live_event = (LiveEvent) in.readValue(LiveEvent.class.getClassLoader());
        start = in.readString();
        end = in.readString();
    }

    /**
     * Reads a tournament from a bridged map with fixed keys. Only ticketz_prize and
     * entries_required are guarded for absence and null, and they keep Java's default of 0 in
     * either case.
     */
    private Tournament(ReadableMap in) {
        id = in.getString("id");
        type = in.getString("type");
        name = in.getString("name");
        description = in.getString("description");
        // Bridged numbers arrive as doubles, so fee and prize amounts are narrowed to float here
        // and in the other amount fields.
        cash_fee = (float) in.getDouble("cash_fee");
        z_fee = in.getInt("z_fee");
        total_cash_prize = (float) in.getDouble("total_cash_prize");
        total_z_prize = in.getInt("total_z_prize");
        if (in.hasKey("ticketz_prize") && !in.isNull("ticketz_prize")) ticketz_prize = in.getInt("ticketz_prize");
        // Each nested array factory returns null for a null array, so these three lists can be
        // null after a map build. The list getters below replace that null with an empty list.
        prizes = Prize.createFromReadableArray(in.getArray("prizes"));
        custom_prizes = Tournament.CustomPrize.createFromReadableArray(in.getArray("custom_prizes"));
        max_players = in.getInt("max_players");
        tutorial_image_url = in.getString("tutorial_image_url");
        rules = Rule.createFromReadableArray(in.getArray("rules"));
        turn_based_type = in.getString("turn_based_type");
        unlimited_score_type = in.getString("unlimited_score_type");
        unlimited_score_type_message = in.getString("unlimited_score_type_message");
        if (in.hasKey("entries_required") && !in.isNull("entries_required")) entries_required = in.getInt("entries_required");
        // Only the key's presence is checked. If getMap yields null,
        // LiveEvent.createFromReadableMap returns null, live_event stays null and isLiveEvent
        // reports false.
        if (in.hasKey("live_event")) live_event = Tournament.LiveEvent.createFromReadableMap(in.getMap("live_event"));
        start = in.getString("start");
        end = in.getString("end");
    }

    @Expose
    @io.app.annotations.Alias
    private String id;

    @Expose
    private String type;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private float cash_fee;
    @Expose
    private int z_fee;
    @Expose
    private float total_cash_prize;
    @Expose
    private int total_z_prize;
    @Expose
    private int ticketz_prize;
    @Expose
    private List<Prize> prizes;
    @Expose
    private List<CustomPrize> custom_prizes;
    @Expose
    private int max_players;
    @Expose
    private String tutorial_image_url;
    @Expose
    private List<Rule> rules;
    @Expose
    private String turn_based_type;
    @Expose
    private String unlimited_score_type;
    @Expose
    private String unlimited_score_type_message;
    @Expose
    private int entries_required;
    /**
     * Null means no live event. Together with cash_fee, this field decides isCash and isZ.
     */
    @Expose
    private LiveEvent live_event;
    @Expose
    private String start;
    @Expose
    private String end;


    public float getCashFee() {
        return cash_fee;
    }

    /**
     * Never returns null, because a missing list is replaced by a new empty list on each call.
     * Items added to that empty result are therefore not kept in the tournament.
     */
    public List<Tournament.CustomPrize> getCustomPrizes() {
        return (custom_prizes != null) ? custom_prizes : (new ArrayList<Tournament.CustomPrize>());
    }

    public String getDescription() {
        return description;
    }

    public String getEnd() {
        return end;
    }

    /**
     * 0 when a map build found the key missing or null.
     */
    public int getEntries_required() {
        return entries_required;
    }

    public String getId() {
        return id;
    }

    public Tournament.LiveEvent getLiveEvent() {
        return live_event;
    }

    public int getMaxPlayers() {
        return max_players;
    }

    public String getName() {
        return name;
    }

    /**
     * Follows the same null-to-empty rule as getCustomPrizes.
     */
    public List<Prize> getPrizes() {
        return (prizes != null) ? prizes : (new ArrayList<Prize>());
    }

    /**
     * Follows the same null-to-empty rule as getCustomPrizes.
     */
    public List<Rule> getRules() {
        return (rules != null) ? rules : (new ArrayList<Rule>());
    }

    public String getStart() {
        return start;
    }

    /**
     * 0 when a map build found the key missing or null.
     */
    public int getTicketzPrize() {
        return ticketz_prize;
    }

    public float getTotalCashPrize() {
        return total_cash_prize;
    }

    public int getTotalZPrize() {
        return total_z_prize;
    }

    public String getTurnBasedType() {
        return turn_based_type;
    }

    public String getTutorialImageUrl() {
        return tutorial_image_url;
    }

    public String getType() {
        return type;
    }

    public String getUnlimitedScoreType() {
        return unlimited_score_type;
    }

    public String getUnlimitedScoreTypeMessage() {
        return unlimited_score_type_message;
    }

    public int getZFee() {
        return z_fee;
    }

    /**
     * True when at least one custom prize exists. It goes through getCustomPrizes, so a null list
     * counts as none.
     */
    public boolean isCustomPrize() {
        return getCustomPrizes().size() > 0;
    }

    public boolean isLiveEvent() {
        return live_event != null;
    }

    /**
     * A tournament counts as cash when it charges a positive cash fee or is tied to a live event,
     * even at zero fee. For example, cash_fee 0 with a live event gives true, and cash_fee 0
     * without one gives false.
     */
    public boolean isCash() {
        return (cash_fee > 0) || isLiveEvent();
    }

    /**
     * The exact complement of isCash, so each tournament reports exactly one of the two.
     */
    public boolean isZ() {
        return !isCash();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. A new field must be added
     * at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
        out.writeString(name);
        out.writeString(description);
        out.writeFloat(cash_fee);
        out.writeInt(z_fee);
        out.writeFloat(total_cash_prize);
        out.writeInt(total_z_prize);
        out.writeInt(ticketz_prize);
        // Map builds can leave these lists null. The reading side still ends up with a non-null
        // list, because it always fills a fresh ArrayList.
        out.writeTypedList(prizes);
        out.writeTypedList(custom_prizes);
        out.writeInt(max_players);
        out.writeString(tutorial_image_url);
        out.writeTypedList(rules);
        out.writeString(turn_based_type);
        out.writeString(unlimited_score_type);
        out.writeString(unlimited_score_type_message);
        out.writeInt(entries_required);
        out.writeValue(live_event);
        out.writeString(start);
        out.writeString(end);
    }

    /**
     * Android's unparcelling entry point. createFromParcel and newArray only forward to the helper
     * methods next to them.
     */
    public static Creator<Tournament> CREATOR = new Creator<Tournament>() {
        public Tournament newTournament(Parcel in) {
            return new Tournament(in);
        }

        public Tournament[] newTournamentArray(int size) {
            return new Tournament[size];
        }

        public Tournament createFromParcel(Parcel in) {
            return newTournament(in);
        }

        public Tournament[] newArray(int size) {
            return newTournamentArray(size);
        }
    };

    /**
     * Converts each element of a bridged array in order. A null array yields null rather than an
     * empty list, so callers must check the result.
     */
    public static ArrayList<Tournament> createFromReadableArray(ReadableArray maps) {
        if (maps == null) {
            return null;
        } else {
            ArrayList<Tournament> tournaments = new ArrayList<>();
            for (int i = 0; i < maps.size(); i++) {
                tournaments.add(new Tournament(maps.getMap(i)));
            }

            return tournaments;
        }
    }

    /**
     * Returns null for a null map. Outside this class, the private map constructor is reachable
     * only through this and the array factory.
     */
    public static Tournament createFromReadableMap(ReadableMap map) {
        return (map == null) ? null : new Tournament(map);
    }

    /**
     * A named prize for one finishing position, with description and estimated value. It is built
     * from a Parcel or a map like Tournament, and ordered by position.
     */
    public static class CustomPrize implements Parcelable, Comparable<Tournament.CustomPrize> {

        private CustomPrize(Parcel in) {
            name = in.readString();
            position = in.readInt();
            description = in.readString();
            estimated_value = in.readFloat();
        }

        private CustomPrize(ReadableMap in) {
            name = in.getString("name");
            position = in.getInt("position");
            description = in.getString("description");
            estimated_value = (float) in.getDouble("estimated_value");
        }

        private String name;
        private int position;
        private String description;
        private float estimated_value;

        public String getDescription() {
            return description;
        }

        public float getEstimatedValue() {
            return estimated_value;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Sorts in ascending order of position. Positions 1 and 3 give 1 - 3 = -2, so position 1
         * sorts first, and equal positions compare as 0.
         */
        @Override
        public int compareTo(CustomPrize another) {
            return this.position - another.position;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here must stay name, position, description, estimated_value to match the
         * Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeInt(position);
            out.writeString(description);
            out.writeFloat(estimated_value);
        }

        public static Parcelable.Creator<CustomPrize> CREATOR = new Parcelable.Creator<CustomPrize>() {
            public CustomPrize newCustomPrize(Parcel in) {
                return new CustomPrize(in);
            }

            public CustomPrize[] newCustomPrizeArray(int size) {
                return new CustomPrize[size];
            }

            public CustomPrize createFromParcel(Parcel in) {
                return newCustomPrize(in);
            }

            public CustomPrize[] newArray(int size) {
                return newCustomPrizeArray(size);
            }
        };

        /**
         * Converts each element in order. Null input yields null, which Tournament.getCustomPrizes
         * turns into an empty list.
         */
        public static ArrayList<CustomPrize> createFromReadableArray(ReadableArray maps) {
            if (maps == null) {
                return null;
            } else {
                ArrayList<CustomPrize> customPrizes = new ArrayList<>();
                for (int i = 0; i < maps.size(); i++) {
                    customPrizes.add(new CustomPrize(maps.getMap(i)));
                }

                return customPrizes;
            }
        }

        public static CustomPrize createFromReadableMap(ReadableMap map) {
            return (map == null) ? null : new CustomPrize(map);
        }
    }

    /**
     * A live event attached to a tournament, carrying links, an age limit, registration flags and
     * ticket offers. start and end are kept as strings and parsed into Dates only when asked, with
     * the result cached in startedAtDate and endAtDate. Those caches and match_code_entered are
     * not parcelled, so after a Parcel round trip the dates are parsed again and
     * match_code_entered is null.
     */
    public static class LiveEvent implements Parcelable {

        private Date endAtDate;

        private Date startedAtDate;

        public LiveEvent(Parcel in) {
            id = in.readInt();
            name = in.readString();
            description = in.readString();
            // readValue returns a boxed Integer or null here, so a missing count stays null
            // instead of becoming 0.
            entries = (Integer) in.readValue(Integer.class.getClassLoader());
            logo = in.readString();
            start = in.readString();
            end = in.readString();
            event_url = in.readString();
            stream_url = in.readString();
            signup_url = in.readString();
            minimum_age = (Integer) in.readValue(Integer.class.getClassLoader());
            // Each boolean travels as one byte, 1 for true and 0 for false, at the position
            // writeToParcel puts it.
            subscribed = in.readByte() != 0;
            user_registered = in.readByte() != 0;
            share_message = in.readString();
            // Starts as a fresh list, so ticket_offers is non-null after unparcelling even if it
            // was null when written.
            ticket_offers = new ArrayList<TicketOffer>();
            in.readTypedList(ticket_offers, TicketOffer.CREATOR);
            match_code_required = in.readByte() != 0;
        }

        /**
         * Unlike Tournament's map constructor, this one checks no key for presence. entries and
         * minimum_age are only tested for null, and every other field is read directly.
         */
        public LiveEvent(ReadableMap in) {
            id = in.getInt("id");
            name = in.getString("name");
            description = in.getString("description");
            // entries is a boxed Integer, so a null value is kept as null rather than turned into
            // 0, and minimum_age below follows the same rule.
            entries = in.isNull("entries") ? null : in.getInt("entries");
            logo = in.getString("logo");
            start = in.getString("start");
            end = in.getString("end");
            event_url = in.getString("event_url");
            stream_url = in.getString("stream_url");
            signup_url = in.getString("signup_url");
            minimum_age = !in.isNull("minimum_age") ? in.getInt("minimum_age") : null;
            subscribed = in.getBoolean("subscribed");
            user_registered = in.getBoolean("user_registered");
            share_message = in.getString("share_message");
            // TicketOffer.createFromReadableArray returns null for a null array, so ticket_offers
            // can be null after this constructor.
            ticket_offers = TicketOffer.createFromReadableArray(in.getArray("ticket_offers"));
            match_code_required = in.getBoolean("match_code_required");
        }

        private String description;

        private Integer entries;

        private List<TicketOffer> ticket_offers;

        private boolean match_code_required;

        /**
         * Set only through setMatch_code_entered. Neither constructor reads it and writeToParcel
         * does not write it.
         */
        private String match_code_entered;

        private String stream_url;

        private String start;

        private String end;

        private String event_url;

        private Integer minimum_age;

        private String signup_url;

        private String name;

        private boolean subscribed;

        private String share_message;

        private Integer id;

        private boolean user_registered;

        private String logo;

        public String getDescription() {
            return description;
        }

        public Integer getEntries() {
            return entries;
        }

        public List<TicketOffer> getTicket_offers() {
            return ticket_offers;
        }

        public boolean isMatch_code_required() {
            return match_code_required;
        }

        public String getMatch_code_entered() {
            return match_code_entered;
        }

        public String getStream_url() {
            return stream_url;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        public String getEvent_url() {
            return event_url;
        }

        public Integer getId() {
            return id;
        }

        public Integer getMinimum_age() {
            return minimum_age;
        }

        public String getSignup_url() {
            return signup_url;
        }

        public String getName() {
            return name;
        }

        public boolean isUser_registered() {
            return user_registered;
        }

        public boolean isSubscribed() {
            return subscribed;
        }

        public String getLogo() {
            return logo;
        }

        public String getShare_message() {
            return share_message;
        }

        /**
         * Replaces the entry count. null is accepted and is parcelled as null through writeValue.
         */
        public void setEntries(Integer entries) {
            this.entries = entries;
        }

        public void setMatch_code_entered(String match_code_entered) {
            this.match_code_entered = match_code_entered;
        }

        /**
         * Returns a new list of the offers open right now, in their stored order. Both bounds are
         * inclusive: an offer is kept when its start Date is at or before now and its end Date is
         * at or after now. now is taken once before the loop, so every offer is checked against
         * the same instant.
         */
        public List<TicketOffer> getValidOffers() {
            List<TicketOffer> validOffers = new ArrayList<>();
            Date now = new Date();

            for (TicketOffer offer : ticket_offers) {
                if (offer.getStartDate().compareTo(now) <= 0 && offer.getEndDate().compareTo(now) >= 0) {
                    validOffers.add(offer);
                }
            }

            return validOffers;
        }

        /**
         * Parses start on the first call and caches the Date. Parsing with a ParsePosition returns
         * null instead of throwing when the text does not match, and it ignores characters after
         * the seconds. A null result is not cached, so the next call parses again.
         */
        public Date getStartDate() {
            if (startedAtDate == null) {
                ParsePosition pos = new ParsePosition(0);
                startedAtDate = PARSER.parse(start, pos);
            }
            return (startedAtDate);
        }

        /**
         * Uses the same lazy parse-and-cache rule as getStartDate, applied to end.
         */
        public Date getEndDate() {
            if (endAtDate == null) {
                ParsePosition pos = new ParsePosition(0);
                endAtDate = PARSER.parse(end, pos);
            }
            return (endAtDate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * entries and minimum_age are written with writeValue, which also records a null marker.
         * The Parcel constructor reads them back with readValue at both of those points, so the two
         * must stay in step.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(id);
            out.writeString(name);
            out.writeString(description);
            out.writeValue(entries);
            out.writeString(logo);
            out.writeString(start);
            out.writeString(end);
            out.writeString(event_url);
            out.writeString(stream_url);
            out.writeString(signup_url);
            out.writeValue(minimum_age);
            out.writeByte((byte) (subscribed ? 1 : 0));
            out.writeByte((byte) (user_registered ? 1 : 0));
            out.writeString(share_message);
            out.writeTypedList(ticket_offers);
            out.writeByte((byte) (match_code_required ? 1 : 0));
        }

        public static final Parcelable.Creator<LiveEvent> CREATOR = new Parcelable.Creator<LiveEvent>() {
            public LiveEvent newLiveEvent(Parcel in) {
                return new LiveEvent(in);
            }

            public LiveEvent[] newLiveEventArray(int size) {
                return new LiveEvent[size];
            }

            public LiveEvent createFromParcel(Parcel in) {
                return newLiveEvent(in);
            }

            public LiveEvent[] newArray(int size) {
                return newLiveEventArray(size);
            }
        };

        /**
         * Returns null for a null map, which leaves a tournament's live_event null.
         */
        public static LiveEvent createFromReadableMap(ReadableMap map) {
            return (map == null) ? null : new Tournament.LiveEvent(map);
        }

        /**
         * A time-limited offer inside a live event, with title, amount and entry count. Its start
         * and end window is parsed through the shared PARSER, and LiveEvent.getValidOffers uses
         * that window to decide whether the offer is open.
         */
        public static class TicketOffer implements Parcelable {

            private Date endAtDate;

            private Date startedAtDate;

            /**
             * Reads in the order writeToParcel writes: id, title, amount, start, end, entries.
             */
            public TicketOffer(Parcel in) {
                id = in.readInt();
                title = in.readString();
                amount = in.readFloat();
                start = in.readString();
                end = in.readString();
                entries = in.readInt();
            }

            /**
             * Reads every key directly, with no presence or null checks.
             */
            private TicketOffer(ReadableMap in) {
                id = in.getInt("id");
                title = in.getString("title");
                amount = (float) in.getDouble("amount");
                start = in.getString("start");
                end = in.getString("end");
                entries = in.getInt("entries");
            }

            private int id;

            private String title;

            private float amount;

            private String start;

            private String end;

            private int entries;

            public float getAmount() {
                return amount;
            }

            public String getEnd() {
                return end;
            }

            public int getEntries() {
                return entries;
            }

            public int getId() {
                return id;
            }

            public String getStart() {
                return start;
            }

            public String getTitle() {
                return title;
            }

            /**
             * Parses and caches start lazily, like LiveEvent.getStartDate. A null parse result is
             * retried on the next call.
             */
            public Date getStartDate() {
                if (startedAtDate == null) {
                    ParsePosition pos = new ParsePosition(0);
                    startedAtDate = PARSER.parse(start, pos);
                }
                return (startedAtDate);
            }

            /**
             * Uses the same lazy parse-and-cache rule, applied to end.
             */
            public Date getEndDate() {
                if (endAtDate == null) {
                    ParsePosition pos = new ParsePosition(0);
                    endAtDate = PARSER.parse(end, pos);
                }
                return (endAtDate);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The order must match the Parcel constructor. The cached Dates are not written and
             * are rebuilt on demand after unparcelling.
             */
            @Override
            public void writeToParcel(Parcel out, int flags) {
                out.writeInt(id);
                out.writeString(title);
                out.writeFloat(amount);
                out.writeString(start);
                out.writeString(end);
                out.writeInt(entries);
            }

            public static final Parcelable.Creator<TicketOffer> CREATOR = new Parcelable.Creator<TicketOffer>() {
                public TicketOffer newTicketOffer(Parcel in) {
                    return new TicketOffer(in);
                }

                public TicketOffer[] newTicketOfferArray(int size) {
                    return new TicketOffer[size];
                }

                public TicketOffer createFromParcel(Parcel in) {
                    return newTicketOffer(in);
                }

                public TicketOffer[] newArray(int size) {
                    return newTicketOfferArray(size);
                }
            };

            /**
             * Converts each element in order. A null array yields null, which LiveEvent stores as
             * its ticket_offers.
             */
            public static ArrayList<TicketOffer> createFromReadableArray(ReadableArray maps) {
                if (maps == null) {
                    return null;
                } else {
                    ArrayList<TicketOffer> ticketOffers = new ArrayList<>();
                    for (int i = 0; i < maps.size(); i++) {
                        ticketOffers.add(new TicketOffer(maps.getMap(i)));
                    }

                    return ticketOffers;
                }
            }
        }
    }

    /**
     * A ranked prize giving a cash amount and a Z amount for one finishing position. It is ordered
     * by position like CustomPrize.
     */
    public static class Prize implements Parcelable, Comparable<Prize> {

        private Prize(Parcel in) {
            cash_prize = in.readFloat();
            z_prize = in.readInt();
            position = in.readInt();
        }

        private Prize(ReadableMap in) {
            cash_prize = (float) in.getDouble("cash_prize");
            z_prize = in.getInt("z_prize");
            position = in.getInt("position");
        }

        private float cash_prize;
        private int z_prize;
        private int position;

        public float getCashPrize() {
            return cash_prize;
        }

        public int getPosition() {
            return position;
        }

        public int getZPrize() {
            return z_prize;
        }

        /**
         * Sorts in ascending order of position, using the same subtraction as
         * CustomPrize.compareTo.
         */
        @Override
        public int compareTo(Prize another) {
            return this.position - another.position;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order must stay cash_prize, z_prize, position to match the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeFloat(cash_prize);
            out.writeInt(z_prize);
            out.writeInt(position);
        }

        public static Parcelable.Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
            public Prize newPrize(Parcel in) {
                return new Prize(in);
            }

            public Prize[] newPrizeArray(int size) {
                return new Prize[size];
            }

            public Prize createFromParcel(Parcel in) {
                return newPrize(in);
            }

            public Prize[] newArray(int size) {
                return newPrizeArray(size);
            }
        };

        /**
         * Converts each element in order. A null array yields null, which Tournament.getPrizes
         * turns into an empty list.
         */
        public static ArrayList<Prize> createFromReadableArray(ReadableArray maps) {
            if (maps == null) {
                return null;
            } else {
                ArrayList<Prize> prizes = new ArrayList<>();
                for (int i = 0; i < maps.size(); i++) {
                    prizes.add(new Prize(maps.getMap(i)));
                }

                return prizes;
            }
        }

        public static Prize createFromReadableMap(ReadableMap map) {
            return (map == null) ? null : new Prize(map);
        }
    }

    /**
     * A name and value string pair. Both constructors and writeToParcel handle the two fields in
     * that same order.
     */
    public static class Rule implements Parcelable {

        private Rule(Parcel in) {
            name = in.readString();
            value = in.readString();
        }

        private Rule(ReadableMap in) {
            name = in.getString("name");
            value = in.getString("value");
        }

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(value);
        }

        public static final Parcelable.Creator<Rule> CREATOR = new Parcelable.Creator<Rule>() {
            public Rule newRule(Parcel in) {
                return new Rule(in);
            }

            public Rule[] newRuleArray(int size) {
                return new Rule[size];
            }

            public Rule createFromParcel(Parcel in) {
                return newRule(in);
            }

            public Rule[] newArray(int size) {
                return newRuleArray(size);
            }
        };

        /**
         * Converts each element in order. A null array yields null, which Tournament.getRules
         * turns into an empty list.
         */
        public static ArrayList<Rule> createFromReadableArray(ReadableArray maps) {
            if (maps == null) {
                return null;
            } else {
                ArrayList<Rule> rules = new ArrayList<>();
                for (int i = 0; i < maps.size(); i++) {
                    rules.add(new Rule(maps.getMap(i)));
                }

                return rules;
            }
        }

        public static Rule createFromReadableMap(ReadableMap map) {
            return (map == null) ? null : new Rule(map);
        }
    }
}
