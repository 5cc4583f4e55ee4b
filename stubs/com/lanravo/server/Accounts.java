// Part of the game server stand-in (see GameServer): users, tokens, balances and their
// transactions, profiles, trophies, shoutouts, promo codes, support tickets, push tokens, the store
// and the payment host. State lives in memory; what an operator configures comes from the catalogue.
package com.lanravo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanravo.server.GameServer.error;
import static com.lanravo.server.GameServer.integer;
import static com.lanravo.server.GameServer.map;
import static com.lanravo.server.GameServer.money;
import static com.lanravo.server.GameServer.str;

final class Accounts {

    /** Returned by handle for a route Matches serves. */
    static final Object UNHANDLED = new Object();

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.-]{3,20}");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final String id;
        final long joined = System.currentTimeMillis();
        String username;
        String password;
        String email;
        boolean emailVerified;
        boolean canUpdateUsername = true;
        String verificationCode;
        BigDecimal cash = BigDecimal.ZERO;
        BigDecimal bonus = BigDecimal.ZERO;
        int z;
        long ticketz;
        long ticketzEarned;
        byte[] avatar;
        int avatarVersion;
        String avatarUrl;
        JsonObject personalInfo;
        String activeShoutout;
        String cardLastFour;
        String cardZip;
        long lastFreeZ;
        long lastCheckin;
        final Set<String> shoutouts = new HashSet<>();
        final Set<String> claimedTrophies = new HashSet<>();
        final Set<String> claimedPromos = new HashSet<>();
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        final List<Map<String, Object>> tickets = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
        final List<Map<String, Object>> transactions = new ArrayList<>();
        /** Live-event entries left, by tournament id (absent: the event's free entries). */
        final Map<String, Integer> entries = new HashMap<>();
        final Set<String> subscriptions = new HashSet<>();
        final Map<String, String> matchCodes = new HashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    private static final class Token {
        final User user;
        final long expires;

        Token(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private final JsonObject catalogue;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, List<String>> outbox = new HashMap<>();
    private final Map<String, Integer> promoUses = new HashMap<>();
    /** Results of payment requests by "userId requestId", so a retry is not charged twice. */
    private final Map<String, Object> paid = new HashMap<>();
    private int userSeq = 1000;
    private int transactionSeq;
    private int ticketSeq = 300;
    private int pushSeq;

    Accounts(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    // -----------------------------------------------------------------------------
    //
    //                          Tokens and mail
    //
    // -----------------------------------------------------------------------------

    User userForToken(String authorization) {
        Token token = authorization != null && authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring(7).trim()) : null;
        if (token == null || token.expires <= System.currentTimeMillis()) {
            throw error(401, "INVALID_TOKEN", "The access token is invalid or has expired.", null);
        }
        return token.user;
    }

    void expire(String accessToken) {
        Token token = accessTokens.get(accessToken);
        if (token != null) {
            accessTokens.put(accessToken, new Token(token.user, 0));
        }
    }

    List<String> mailTo(String email) {
        List<String> mail = outbox.get(email.toLowerCase(Locale.US));
        return mail != null ? mail : new ArrayList<String>();
    }

    private void mail(User user, String text) {
        String key = user.email.toLowerCase(Locale.US);
        if (!outbox.containsKey(key)) {
            outbox.put(key, new ArrayList<String>());
        }
        outbox.get(key).add(text);
    }

    private Map<String, Object> grant(User user) {
        String access = randomHex(16);
        String refresh = randomHex(16);
        int seconds = integer(catalogue, "token_seconds", 3600);
        accessTokens.put(access, new Token(user, System.currentTimeMillis() + seconds * 1000L));
        refreshTokens.put(refresh, user);
        return map("access_token", access, "refresh_token", refresh, "token_type", "bearer",
                "expires_in", seconds, "scope", "sdk");
    }

    // -----------------------------------------------------------------------------
    //
    //                          Game host
    //
    // -----------------------------------------------------------------------------

    Object handle(String name, GameServer.Call call) {
        User me = call.user;
        switch (name) {
            case "token":
                return token(call.form());
            case "createUser":
                return createUser(call.json());
            case "resetPassword":
                return resetPassword(call.json());
            case "me":
                return user(me, true);
            case "getUser": {
                User other = user(call.p("uid"));
                return user(other, other == me);
            }
            case "updateUser":
                return updateUser(me, call.json(), call.base());
            case "setAvatar":
                return setAvatar(me, call);
            case "avatar":
                return avatar(call.p("file"));
            case "checkin":
                me.lastCheckin = System.currentTimeMillis();
                return map("user_id", me.id, "checked_in_at", iso(me.lastCheckin));
            case "sendVerification":
                if (me.email == null) {
                    throw error(400, "NO_EMAIL", "Add an e-mail address first.", "email");
                }
                if (me.emailVerified) {
                    throw error(400, "EMAIL_ALREADY_VERIFIED", "This e-mail address is already verified.", "email");
                }
                sendVerification(me, call.base());
                return map("email", me.email);
            case "verifyEmail":
                return verifyEmail(call.p("code"));
            case "profile":
                return profile(user(call.p("uid")), me);
            case "getPersonalInfo":
                return me.personalInfo != null ? me.personalInfo : map("shipping_address", map());
            case "putPersonalInfo":
                me.personalInfo = call.json();
                return me.personalInfo;
            case "trophies":
                return trophies(user(call.p("uid")));
            case "claimTrophy":
                return claimTrophy(me, call.p("trophy_id"), call.json());
            case "invitation":
                return invitation(me);
            case "shoutouts": {
                // Owned ones first (the app counts the collected ones from the front), else catalogue order.
                List<Object> list = new ArrayList<>();
                int owned = 0;
                for (JsonElement s : catalogue.getAsJsonArray("shoutouts")) {
                    Map<String, Object> shoutout = shoutout(me, s.getAsJsonObject());
                    if ((Boolean) shoutout.get("owned")) {
                        list.add(owned++, shoutout);
                    } else {
                        list.add(shoutout);
                    }
                }
                return list;
            }
            case "activateShoutout":
                return activateShoutout(me, call.p("shoutout_id"), call.json());
            case "buyShoutout":
                return buyShoutout(me, call.p("shoutout_id"), call.json());
            case "transactions":
                return transactions(me, call);
            case "transactionCategories":
                return catalogue.get("transaction_categories");
            case "tickets":
                return me.tickets;
            case "newTicket":
                return newTicket(me, call.json());
            case "comments":
                return comments(me, call.p("ticket_id"));
            case "newComment":
                return newComment(me, call.p("ticket_id"), call.json());
            case "pushToken":
                return pushToken(me, call.json());
            case "deletePushToken":
                if (me.pushTokens.remove(call.p("push_id")) == null) {
                    throw error(404, "NOT_FOUND", "No such push token.", "push_id");
                }
                return map();
            case "store":
                return store(me);
            case "settings": {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : catalogue.getAsJsonObject("settings").entrySet()) {
                    list.add(map("key", e.getKey(), "value", e.getValue().getAsString()));
                }
                return list;
            }
            case "replaySettings":
                return catalogue.get("replay");
            case "support":
                return map("help_categories_url", call.base() + "/v1/help_categories",
                        "ticket_subjects", catalogue.get("support_subjects"));
            case "helpCategories": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : catalogue.getAsJsonArray("faq")) {
                    list.add(map("title", str(e.getAsJsonObject(), "title"), "id", str(e.getAsJsonObject(), "id")));
                }
                return list;
            }
            case "helpPages":
                return find(catalogue.getAsJsonArray("faq"), call.p("id"), "id").get("pages");
            case "ticketz":
                return catalogue.get("ticketz");
            case "ticketzPrizes":
                return catalogue.get("ticketz_prizes");
            case "promo":
                return promo(me, call.p("code"));
            case "claimPromo":
                return claimPromo(me, call.p("code"));
            default:
                return UNHANDLED;
        }
    }

    private Object token(Map<String, String> form) {
        if (!"sdk".equals(form.get("scope"))) {
            throw error(400, "INVALID_SCOPE", "The scope must be sdk.", "scope");
        }
        String type = form.get("grant_type");
        if ("password".equals(type)) {
            User user = byName(form.get("username"));
            if (user == null || !user.password.equals(form.get("password"))) {
                throw error(400, "INVALID_GRANT", "The username or password is incorrect.", "password");
            }
            return grant(user);
        } else if ("refresh_token".equals(type)) {
            // A refresh token is good for one refresh; the answer carries the next one.
            User user = refreshTokens.remove(form.get("refresh_token"));
            if (user == null) {
                throw error(400, "INVALID_GRANT", "The refresh token is invalid.", "refresh_token");
            }
            return grant(user);
        }
        throw error(400, "UNSUPPORTED_GRANT_TYPE", "Unsupported grant type.", "grant_type");
    }

    private Object createUser(JsonObject body) {
        String password = str(body, "password");
        if (password == null || password.isEmpty()) {
            throw error(400, "INVALID_PARAMETER", "A password is required.", "password");
        }
        String username = str(body, "username");
        String email = str(body, "email");
        if (username != null) {
            checkUsername(username, null);
        }
        if (email != null) {
            checkEmail(email, null);
        }
        User user = new User(String.valueOf(++userSeq));
        user.username = username != null ? username : "player" + user.id;
        user.password = password;
        user.email = email;
        users.put(user.id, user);
        JsonObject start = catalogue.getAsJsonObject("new_user");
        BigDecimal cash = money(start, "cash_balance");
        int z = integer(start, "z_balance", 0);
        if (cash.signum() != 0 || z != 0) {
            record(user, "SIGNUP_BONUS", cash, BigDecimal.ZERO, z, 0, null);
        }
        return user(user, true);
    }

    private Object resetPassword(JsonObject body) {
        String email = str(body, "email");
        User user = null;
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                user = u;
            }
        }
        if (user == null) {
            throw error(404, "NOT_FOUND", "No account has this e-mail address.", "email");
        }
        user.password = randomHex(4);
        mail(user, "Your new password is " + user.password);
        return map("email", user.email);
    }

    private Object updateUser(User me, JsonObject body, String base) {
        String password = str(body, "password");
        String username = str(body, "username");
        String email = str(body, "email");
        if (password != null) {
            if (!me.password.equals(str(body, "old_password"))) {
                throw error(400, "INVALID_PASSWORD", "The current password is wrong.", "old_password");
            }
            if (password.isEmpty()) {
                throw error(400, "INVALID_PARAMETER", "A password is required.", "password");
            }
        }
        if (username != null && !username.equals(me.username)) {
            if (!me.canUpdateUsername) {
                throw error(400, "USERNAME_LOCKED", "The username can only be changed once.", "username");
            }
            checkUsername(username, me);
        }
        if (email != null) {
            checkEmail(email, me);
        }
        if (password != null) {
            me.password = password;
        }
        if (username != null && !username.equals(me.username)) {
            me.username = username;
            me.canUpdateUsername = false;
        }
        if (email != null && !email.equalsIgnoreCase(me.email)) {
            me.email = email;
            me.emailVerified = false;
            sendVerification(me, base);
        }
        return user(me, true);
    }

    private void checkUsername(String username, User me) {
        if (!USERNAME.matcher(username).matches()) {
            throw error(400, "INVALID_USERNAME", "Use 3 to 20 letters, digits, '.', '-' or '_'.", "username");
        }
        User other = byName(username);
        if (other != null && other != me) {
            throw error(400, "USERNAME_TAKEN", "This username is taken.", "username");
        }
    }

    private void checkEmail(String email, User me) {
        if (!EMAIL.matcher(email).matches()) {
            throw error(400, "INVALID_EMAIL", "This is not an e-mail address.", "email");
        }
        for (User u : users.values()) {
            if (u != me && email.equalsIgnoreCase(u.email)) {
                throw error(400, "EMAIL_TAKEN", "This e-mail address belongs to another account.", "email");
            }
        }
    }

    private void sendVerification(User user, String base) {
        user.verificationCode = randomHex(8);
        mail(user, "Confirm your e-mail address: " + base + "/v1/email_verifications/" + user.verificationCode);
    }

    private Object verifyEmail(String code) {
        for (User u : users.values()) {
            if (code.equals(u.verificationCode)) {
                u.verificationCode = null;
                u.emailVerified = true;
                return new GameServer.Raw("text/html; charset=utf-8",
                        "<p>Your e-mail address is confirmed.</p>".getBytes(GameServer.UTF8));
            }
        }
        throw error(404, "NOT_FOUND", "This link is no longer valid.", "code");
    }

    /** Takes the "image" part of a multipart body. */
    private Object setAvatar(User me, GameServer.Call call) {
        String type = call.header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        byte[] image = null;
        if (boundary.find()) {
            String body = new String(call.body, LATIN1);
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split).toLowerCase(Locale.US);
                if (headers.contains("name=\"image\"") && headers.contains("content-type: image/")) {
                    String content = part.substring(split + 4);
                    if (content.endsWith("\r\n")) {
                        content = content.substring(0, content.length() - 2);
                    }
                    image = content.getBytes(LATIN1);
                }
            }
        }
        if (image == null || image.length == 0) {
            throw error(400, "INVALID_IMAGE", "Send the picture as an image part.", "image");
        }
        me.avatar = image;
        me.avatarVersion++;
        me.avatarUrl = call.base() + "/v1/avatars/" + me.id + "-" + me.avatarVersion + ".jpg";
        return user(me, true);
    }

    private Object avatar(String file) {
        for (User u : users.values()) {
            if (u.avatar != null && file.equals(u.id + "-" + u.avatarVersion + ".jpg")) {
                return new GameServer.Raw("image/jpeg", u.avatar);
            }
        }
        throw error(404, "NOT_FOUND", "No such picture.", "file");
    }

    // -----------------------------------------------------------------------------
    //
    //                          Users as the app sees them
    //
    // -----------------------------------------------------------------------------

    User user(String id) {
        User user = users.get(id);
        if (user == null) {
            throw error(404, "USER_NOT_FOUND", "No such user.", "uid");
        }
        return user;
    }

    private User byName(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    /** The full account for its owner, the public part for anyone else. */
    Map<String, Object> user(User user, boolean full) {
        Map<String, Object> m = map("id", user.id, "username", user.username, "avatar_url", user.avatarUrl);
        if (full) {
            m.put("can_update_username", user.canUpdateUsername);
            m.put("email", user.email);
            m.put("cash_balance", user.cash);
            m.put("bonus_balance", user.bonus);
            m.put("z_balance", user.z);
            m.put("email_verified", user.emailVerified);
            m.put("ticketz", ticketzInfo(user));
            m.put("leaderboards", GameServer.matches.leaderboardInfo(user));
        }
        return m;
    }

    /** The user's tier is the highest one whose threshold the ticketz earned so far reach. */
    private Map<String, Object> ticketzInfo(User user) {
        JsonArray tiers = catalogue.getAsJsonObject("ticketz").getAsJsonArray("tiers");
        JsonObject current = tiers.get(0).getAsJsonObject();
        JsonObject next = null;
        for (JsonElement e : tiers) {
            JsonObject tier = e.getAsJsonObject();
            if (integer(tier, "ticketz", 0) <= user.ticketzEarned) {
                current = tier;
            } else if (next == null) {
                next = tier;
            }
        }
        JsonObject goal = next != null ? next : current;
        return map("balance", user.ticketz, "multiplier", integer(current, "multiplier", 1),
                "next_multiplier", integer(goal, "multiplier", 1), "progress", user.ticketzEarned,
                "goal", integer(goal, "ticketz", 0));
    }

    int multiplier(User user) {
        return (Integer) ticketzInfo(user).get("multiplier");
    }

    private Object profile(User user, User viewer) {
        Matches.Stats stats = GameServer.matches.stats(user, viewer);
        int earned = 0;
        List<String> trophyCase = new ArrayList<>();
        for (Map<String, Object> trophy : trophies(user)) {
            if (!"IN_PROGRESS".equals(trophy.get("state"))) {
                earned++;
            }
            if ("CLAIMED".equals(trophy.get("state"))) {
                trophyCase.add((String) trophy.get("picture_url"));
            }
        }
        String shoutout = null;
        if (user.activeShoutout != null) {
            shoutout = str(find(catalogue.getAsJsonArray("shoutouts"), user.activeShoutout, "id"), "text");
        }
        return map("id", user.id, "username", user.username,
                "joined", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(user.joined)),
                "avatar_url", user.avatarUrl, "shoutout", shoutout,
                "total_games_played", stats.played, "trophies_earned", earned,
                "trophies_total", catalogue.getAsJsonArray("trophies").size(), "trophy_case", trophyCase,
                "wins", stats.wins, "win_streak", stats.streak,
                "recent_match_history", stats.history, "pvp_match_history", stats.pvpHistory,
                "leaderboards", GameServer.matches.leaderboardInfo(user));
    }

    // -----------------------------------------------------------------------------
    //
    //                          Trophies, shoutouts, invitations, promo codes
    //
    // -----------------------------------------------------------------------------

    /** Progress counts what the user has done, from the completed matches. */
    private List<Map<String, Object>> trophies(User user) {
        Matches.Stats stats = GameServer.matches.stats(user, null);
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("trophies")) {
            JsonObject t = e.getAsJsonObject();
            int goal = integer(t, "goal", 1);
            String counter = str(t, "counter");
            int count = "matches_won".equals(counter) ? stats.wins
                    : "win_streak".equals(counter) ? stats.bestStreak : stats.played;
            String state = user.claimedTrophies.contains(str(t, "id")) ? "CLAIMED"
                    : count >= goal ? "AWARDED" : "IN_PROGRESS";
            list.add(map("id", str(t, "id"), "name", str(t, "name"), "description", str(t, "description"),
                    "prize", t.get("prize"), "picture_url", str(t, "picture_url"),
                    "progress", Math.min(count, goal), "goal", goal, "level", integer(t, "level", 1),
                    "state", state));
        }
        return list;
    }

    private Object claimTrophy(User me, String trophyId, JsonObject body) {
        if (!"CLAIMED".equals(str(body, "state"))) {
            throw error(400, "INVALID_PARAMETER", "A trophy can only be claimed.", "state");
        }
        for (Map<String, Object> trophy : trophies(me)) {
            if (trophyId.equals(trophy.get("id"))) {
                if ("CLAIMED".equals(trophy.get("state"))) {
                    throw error(400, "TROPHY_ALREADY_CLAIMED", "This trophy has already been claimed.", "trophy_id");
                }
                if (!"AWARDED".equals(trophy.get("state"))) {
                    throw error(400, "TROPHY_NOT_EARNED", "This trophy has not been earned yet.", "trophy_id");
                }
                JsonObject prize = (JsonObject) trophy.get("prize");
                credit(me, "TROPHY_PRIZE", str(prize, "type"), money(prize, "amount"), null);
                me.claimedTrophies.add(trophyId);
                trophy.put("state", "CLAIMED");
                return trophy;
            }
        }
        throw error(404, "NOT_FOUND", "No such trophy.", "trophy_id");
    }

    /** Adds a prize given as an amount of CASH, Z or TICKETZ. */
    private void credit(User user, String type, String currency, BigDecimal amount, String matchId) {
        if ("CASH".equalsIgnoreCase(currency)) {
            record(user, type, amount, BigDecimal.ZERO, 0, 0, matchId);
        } else if ("TICKETZ".equalsIgnoreCase(currency)) {
            record(user, type, BigDecimal.ZERO, BigDecimal.ZERO, 0, amount.longValue(), matchId);
        } else {
            record(user, type, BigDecimal.ZERO, BigDecimal.ZERO, amount.intValue(), 0, matchId);
        }
    }

    private Map<String, Object> shoutout(User me, JsonObject s) {
        String id = str(s, "id");
        return map("id", id, "text", str(s, "text"), "price", integer(s, "price", 0),
                "owned", me.shoutouts.contains(id), "active", id.equals(me.activeShoutout));
    }

    private Object activateShoutout(User me, String id, JsonObject body) {
        JsonObject s = find(catalogue.getAsJsonArray("shoutouts"), id, "shoutout_id");
        if (!me.shoutouts.contains(id)) {
            throw error(400, "SHOUTOUT_NOT_OWNED", "Buy this shoutout first.", "shoutout_id");
        }
        if (body.has("active") && body.get("active").getAsBoolean()) {
            me.activeShoutout = id;
        } else if (id.equals(me.activeShoutout)) {
            me.activeShoutout = null;
        }
        return shoutout(me, s);
    }

    private Object buyShoutout(User me, String id, JsonObject body) {
        JsonObject s = find(catalogue.getAsJsonArray("shoutouts"), id, "shoutout_id");
        if (me.shoutouts.contains(id)) {
            throw error(400, "SHOUTOUT_ALREADY_OWNED", "You already own this shoutout.", "shoutout_id");
        }
        int price = integer(s, "price", 0);
        if (me.z < price) {
            throw error(400, "INSUFFICIENT_FUNDS", "Not enough Z for this shoutout.", "shoutout_id");
        }
        record(me, "SHOUTOUT_PURCHASE", BigDecimal.ZERO, BigDecimal.ZERO, -price, 0, null);
        me.shoutouts.add(id);
        if (body.has("active") && body.get("active").getAsBoolean()) {
            me.activeShoutout = id;
        }
        return shoutout(me, s);
    }

    /** The sender's friend code is "FRIEND" and the sender's id. */
    private Object invitation(User me) {
        JsonObject t = catalogue.getAsJsonObject("friend_invitation");
        String code = "FRIEND" + me.id;
        String link = str(t, "link") + code;
        Map<String, Object> m = map("promo_code", code, "link", link);
        for (String key : new String[]{"sender_amount", "sender_amount_type", "receiver_amount",
                "receiver_amount_type", "receiver_points_amount", "receiver_deposit_required"}) {
            m.put(key, t.get(key));
        }
        for (String key : new String[]{"imessage", "twitter", "email_subject", "email_body"}) {
            m.put(key, String.format(Locale.US, str(t, key), code, link));
        }
        return m;
    }

    /** A catalogue promo, or another user's friend code; null if the code is unknown. */
    private Map<String, Object> promoFor(User me, String code) {
        String key = code == null ? "" : code.toUpperCase(Locale.US);
        for (JsonElement e : catalogue.getAsJsonArray("promos")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "code").equalsIgnoreCase(key)) {
                Integer used = promoUses.get(key);
                int left = integer(p, "uses", 1) - (used == null ? 0 : used);
                return map("code", key, "type", str(p, "type"), "cash_amount", money(p, "cash_amount"),
                        "z_amount", integer(p, "z_amount", 0), "deposit_required", p.has("deposit_required")
                                && p.get("deposit_required").getAsBoolean(),
                        "uses", left, "valid", left > 0 && !me.claimedPromos.contains(key));
            }
        }
        if (key.startsWith("FRIEND") && users.containsKey(key.substring(6))) {
            JsonObject t = catalogue.getAsJsonObject("friend_invitation");
            boolean cash = "CASH".equals(str(t, "receiver_amount_type"));
            BigDecimal amount = money(t, "receiver_amount");
            return map("code", key, "type", "FRIEND", "cash_amount", cash ? amount : BigDecimal.ZERO,
                    "z_amount", cash ? 0 : amount.intValue(),
                    "deposit_required", t.get("receiver_deposit_required").getAsBoolean(), "uses", 1,
                    "valid", !key.equals("FRIEND" + me.id) && !me.claimedPromos.contains(key));
        }
        return null;
    }

    private Map<String, Object> promo(User me, String code) {
        Map<String, Object> promo = promoFor(me, code);
        if (promo == null) {
            throw error(404, "PROMO_NOT_FOUND", "This code does not exist.", "code");
        }
        return promo;
    }

    private Object claimPromo(User me, String code) {
        Map<String, Object> promo = promo(me, code);
        if (!Boolean.TRUE.equals(promo.get("valid"))) {
            throw error(400, "PROMO_INVALID", "This code can no longer be used.", "code");
        }
        if (Boolean.TRUE.equals(promo.get("deposit_required"))) {
            throw error(400, "DEPOSIT_REQUIRED", "This code applies to a deposit.", "code");
        }
        applyPromo(me, promo, (BigDecimal) promo.get("cash_amount"));
        return promoFor(me, code);
    }

    /** Promo cash is bonus money; the sender of a friend code gets the sender reward. */
    private void applyPromo(User me, Map<String, Object> promo, BigDecimal cash) {
        String code = (String) promo.get("code");
        me.claimedPromos.add(code);
        Integer used = promoUses.get(code);
        promoUses.put(code, used == null ? 1 : used + 1);
        record(me, "PROMO", cash, cash, (Integer) promo.get("z_amount"), 0, null).put("promo_code", code);
        if ("FRIEND".equals(promo.get("type"))) {
            JsonObject t = catalogue.getAsJsonObject("friend_invitation");
            credit(users.get(code.substring(6)), "FRIEND_REFERRAL", str(t, "sender_amount_type"),
                    money(t, "sender_amount"), null);
        }
    }

    // -----------------------------------------------------------------------------
    //
    //                          Support and push
    //
    // -----------------------------------------------------------------------------

    private Object newTicket(User me, JsonObject body) {
        String subject = str(body, "subject");
        String message = str(body, "message");
        boolean known = false;
        for (JsonElement e : catalogue.getAsJsonArray("support_subjects")) {
            known |= e.getAsString().equals(subject);
        }
        if (!known) {
            throw error(400, "INVALID_PARAMETER", "Choose a subject.", "subject");
        }
        if (message == null || message.trim().isEmpty()) {
            throw error(400, "INVALID_PARAMETER", "Write a message.", "message");
        }
        String now = iso(System.currentTimeMillis());
        Map<String, Object> ticket = map("id", String.valueOf(++ticketSeq), "match_id", str(body, "match_id"),
                "subject", subject, "message", message, "created_at", now, "last_updated", now,
                "has_unread_comments", false, "has_user_comments", false);
        me.tickets.add(0, ticket);
        me.comments.put((String) ticket.get("id"), new ArrayList<Map<String, Object>>());
        return ticket;
    }

    private Map<String, Object> ticket(User me, String id) {
        for (Map<String, Object> ticket : me.tickets) {
            if (ticket.get("id").equals(id)) {
                return ticket;
            }
        }
        throw error(404, "NOT_FOUND", "No such ticket.", "ticket_id");
    }

    private Object comments(User me, String ticketId) {
        ticket(me, ticketId).put("has_unread_comments", false);
        return me.comments.get(ticketId);
    }

    private Object newComment(User me, String ticketId, JsonObject body) {
        Map<String, Object> ticket = ticket(me, ticketId);
        String message = str(body, "message");
        if (message == null || message.trim().isEmpty()) {
            throw error(400, "INVALID_PARAMETER", "Write a message.", "message");
        }
        String now = iso(System.currentTimeMillis());
        me.comments.get(ticketId).add(map("id", String.valueOf(++ticketSeq), "message", message, "created_at", now));
        ticket.put("last_updated", now);
        ticket.put("has_user_comments", true);
        return ticket;
    }

    private Object pushToken(User me, JsonObject body) {
        String token = str(body, "token");
        if (token == null || token.isEmpty()) {
            throw error(400, "INVALID_PARAMETER", "A token is required.", "token");
        }
        for (Map.Entry<String, String> e : me.pushTokens.entrySet()) {
            if (e.getValue().equals(token)) {
                return map("token", token, "id", e.getKey());
            }
        }
        String id = String.valueOf(++pushSeq);
        me.pushTokens.put(id, token);
        return map("token", token, "id", id);
    }

    // -----------------------------------------------------------------------------
    //
    //                          Money
    //
    // -----------------------------------------------------------------------------

    /**
     * Moves the balances and writes the row. cash is the change of the cash balance, bonus the
     * part of it that is bonus money (which cannot be withdrawn).
     */
    Map<String, Object> record(User user, String type, BigDecimal cash, BigDecimal bonus, int z, long ticketz,
                               String matchId) {
        user.cash = user.cash.add(cash);
        user.bonus = user.bonus.add(bonus);
        user.z += z;
        user.ticketz += ticketz;
        if (ticketz > 0 && !"TICKETZ_PRIZE".equals(type)) {
            user.ticketzEarned += ticketz;
        }
        Map<String, Object> row = map("id", String.valueOf(++transactionSeq), "state", "COMPLETED",
                "type", type, "game_id", str(catalogue, "game_id"), "game_icon_url", str(catalogue, "game_icon_url"),
                "user_id", user.id, "match_id", matchId,
                "cash_amount", cash, "bonus_cash_amount", bonus, "cash_balance", user.cash,
                "z_amount", z, "z_balance", user.z, "ticketz_amount", ticketz, "ticketz_balance", user.ticketz,
                "created_at", iso(System.currentTimeMillis()));
        user.transactions.add(0, row);
        return row;
    }

    /** Newest first; offset is the id of the last row the app has; type as in the categories. */
    private Object transactions(User me, GameServer.Call call) {
        String type = call.q("type");
        String offset = call.q("offset");
        int limit = call.q("limit") != null ? Integer.parseInt(call.q("limit")) : 50;
        long before = offset == null || "0".equals(offset) ? Long.MAX_VALUE : Long.parseLong(offset);
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> row : me.transactions) {
            if (page.size() >= limit) {
                break;
            }
            boolean wanted = type == null || "ALL".equals(type)
                    || ("CASH".equals(type) ? ((BigDecimal) row.get("cash_amount")).signum() != 0
                    : "Z".equals(type) ? (Integer) row.get("z_amount") != 0
                    : "TICKETZ".equals(type) ? (Long) row.get("ticketz_amount") != 0
                    : type.equals(row.get("type")));
            if (wanted && Long.parseLong((String) row.get("id")) < before) {
                page.add(row);
            }
        }
        return page;
    }

    private Object store(User me) {
        JsonObject s = catalogue.getAsJsonObject("store");
        long cooldown = integer(s, "free_z_cooldown", 0) * 1000L;
        long wait = Math.max(0, me.lastFreeZ + cooldown - System.currentTimeMillis());
        Map<String, Object> m = map("total_winnings", GameServer.matches.stats(me, null).cashWinnings.intValue(),
                "offers", s.get("offers"), "incentives", new ArrayList<Object>(),
                "free_z_available", me.lastFreeZ == 0 || wait == 0, "free_z_amount", integer(s, "free_z_amount", 0),
                "free_z_cooldown", integer(s, "free_z_cooldown", 0), "seconds_to_free_z", me.lastFreeZ == 0 ? 0 : wait / 1000,
                "account_upgrade_required", me.email == null, "payment_types", s.get("payment_types"),
                "stored_card", me.cardLastFour == null ? null : map("last_four", Integer.valueOf(me.cardLastFour), "zip", me.cardZip),
                "withdrawal_fee", money(s, "withdrawal_fee"), "withdrawal_fee_threshold", money(s, "withdrawal_fee_threshold"),
                "paypal", s.get("paypal"));
        return m;
    }

    /** Live-event entries the user has left (the event's free entries until the first change). */
    int entries(User user, JsonObject tournament) {
        Integer left = user.entries.get(str(tournament, "id"));
        return left != null ? left : integer(tournament.getAsJsonObject("live_event"), "entries", 0);
    }

    // -----------------------------------------------------------------------------
    //
    //                          Payment host
    //
    // -----------------------------------------------------------------------------

    Object payment(String name, GameServer.Call call, boolean acceptPayments) {
        String requestId = call.header(GameServer.REQUEST_ID);
        String key = call.user.id + " " + name + " " + requestId;
        if (requestId != null && paid.containsKey(key)) {
            return paid.get(key);
        }
        Object result = "payTickets".equals(name) ? payTickets(call.user, call.json(), acceptPayments)
                : payTransaction(call.user, call.json(), acceptPayments);
        if (requestId != null) {
            paid.put(key, result);
        }
        return result;
    }

    private Object payTransaction(User me, JsonObject t, boolean accept) {
        String type = str(t, "type");
        JsonObject store = catalogue.getAsJsonObject("store");
        List<Map<String, Object>> rows = new ArrayList<>();
        if ("DEPOSIT_CREDIT_CARD".equals(type) || "DEPOSIT_PAYPAL_CLIENT".equals(type)) {
            JsonObject offer = find(store.getAsJsonArray("offers"), str(t, "offer_id"), "offer_id");
            Map<String, Object> promo = null;
            if (str(t, "promo_code") != null && !str(t, "promo_code").isEmpty()) {
                promo = promoFor(me, str(t, "promo_code"));
                if (promo == null || !Boolean.TRUE.equals(promo.get("valid"))) {
                    throw error(400, "PROMO_INVALID", "This code can no longer be used.", "promo_code");
                }
            }
            checkPaymentInfo(me, t, "DEPOSIT_PAYPAL_CLIENT".equals(type) ? "payment_id" : null);
            if (!accept) {
                throw error(402, "PAYMENT_DECLINED", "The payment was not accepted.", null);
            }
            BigDecimal amount = money(offer, "amount");
            Map<String, Object> row = record(me, "DEPOSIT", amount, BigDecimal.ZERO, 0, 0, null);
            row.put("offer_id", str(offer, "id"));
            rows.add(row);
            BigDecimal bonus = money(offer, "bonus");
            if (bonus.signum() > 0) {
                rows.add(record(me, "BONUS", bonus, bonus, 0, 0, null));
            }
            if (promo != null) {
                // A PERCENT code's cash amount is a percentage of the deposit. The promo's row is
                // not part of the answer: the app adds the promo to the answer's balance itself.
                BigDecimal cash = (BigDecimal) promo.get("cash_amount");
                if ("PERCENT".equalsIgnoreCase((String) promo.get("type"))) {
                    cash = amount.multiply(cash).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN);
                }
                applyPromo(me, promo, cash);
            }
            storeCard(me, t);
        } else if ("WITHDRAWAL".equals(type)) {
            BigDecimal amount = money(t, "amount");
            if (amount.signum() <= 0 || amount.compareTo(me.cash.subtract(me.bonus)) > 0) {
                throw error(400, "INSUFFICIENT_FUNDS", "You can withdraw up to your cash winnings.", "amount");
            }
            if (!me.emailVerified) {
                throw error(400, "EMAIL_NOT_VERIFIED", "Confirm your e-mail address first.", "email");
            }
            BigDecimal fee = amount.compareTo(money(store, "withdrawal_fee_threshold")) < 0
                    ? money(store, "withdrawal_fee") : BigDecimal.ZERO;
            Map<String, Object> row = record(me, type, amount.negate(), BigDecimal.ZERO, 0, 0, null);
            // Paid out later, less the fee for a small amount.
            row.put("state", "PENDING");
            row.put("amount", amount.subtract(fee).max(BigDecimal.ZERO));
            row.put("withdrawal_code", str(t, "withdrawal_code"));
            rows.add(row);
        } else if ("TICKETZ_PRIZE".equals(type)) {
            JsonObject prize = find(catalogue.getAsJsonArray("ticketz_prizes"), str(t, "prize_id"), "prize_id");
            long cost = prize.get("ticketz_cost").getAsLong();
            if (me.ticketz < cost) {
                throw error(400, "INSUFFICIENT_TICKETZ", "Not enough ticketz for this prize.", "prize_id");
            }
            BigDecimal cash = "CASH".equals(str(prize, "type")) ? money(prize, "cash_value") : BigDecimal.ZERO;
            Map<String, Object> row = record(me, type, cash, BigDecimal.ZERO, 0, -cost, null);
            row.put("prize_id", str(prize, "id"));
            rows.add(row);
        } else if ("FREE_Z".equals(type)) {
            long cooldown = integer(store, "free_z_cooldown", 0) * 1000L;
            if (me.lastFreeZ != 0 && me.lastFreeZ + cooldown > System.currentTimeMillis()) {
                throw error(400, "FREE_Z_UNAVAILABLE", "Free Z are not available yet.", "type");
            }
            me.lastFreeZ = System.currentTimeMillis();
            rows.add(record(me, type, BigDecimal.ZERO, BigDecimal.ZERO, integer(store, "free_z_amount", 0), 0, null));
        } else {
            throw error(400, "INVALID_TRANSACTION_TYPE", "Unsupported transaction type.", "type");
        }
        return rows;
    }

    /** Buys entries to a live event with one of its ticket offers. */
    private Object payTickets(User me, JsonObject body, boolean accept) {
        int offerId = integer(body, "live_event_ticket_offer", -1);
        JsonObject tournament = null;
        JsonObject offer = null;
        for (JsonElement e : catalogue.getAsJsonArray("tournaments")) {
            JsonObject live = e.getAsJsonObject().getAsJsonObject("live_event");
            if (live != null && live.has("ticket_offers")) {
                for (JsonElement o : live.getAsJsonArray("ticket_offers")) {
                    if (integer(o.getAsJsonObject(), "id", -2) == offerId) {
                        tournament = e.getAsJsonObject();
                        offer = o.getAsJsonObject();
                    }
                }
            }
        }
        if (offer == null) {
            throw error(400, "INVALID_OFFER", "No such ticket offer.", "live_event_ticket_offer");
        }
        checkPaymentInfo(me, body, "payment_info");
        if (!accept) {
            throw error(402, "PAYMENT_DECLINED", "The payment was not accepted.", null);
        }
        int left = entries(me, tournament) + integer(offer, "entries", 0);
        me.entries.put(str(tournament, "id"), left);
        Map<String, Object> row = record(me, "TICKET_PURCHASE", BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, null);
        row.put("amount", money(offer, "amount"));
        storeCard(me, body);
        return map("id", row.get("id"), "user_id", me.id, "live_event_ticket_offer", offerId,
                "entries_remaining", left);
    }

    /** A card on file, a card number, or (when given) the external payment's id. */
    private void checkPaymentInfo(User me, JsonObject t, String externalKey) {
        String external = externalKey == null ? null : str(t, externalKey);
        if (externalKey != null && external != null && !external.isEmpty()) {
            return;
        }
        if (t.has("use_stored_payment_info") && t.get("use_stored_payment_info").getAsBoolean()) {
            if (me.cardLastFour == null) {
                throw error(400, "NO_STORED_CARD", "There is no card on file.", "use_stored_payment_info");
            }
            return;
        }
        String card = str(t, "card_number");
        if (card == null || !card.matches("\\d{12,19}")) {
            throw error(400, "INVALID_CARD", "The card number is not valid.", "card_number");
        }
    }

    private void storeCard(User me, JsonObject t) {
        String card = str(t, "card_number");
        if (card != null && t.has("store_payment_info") && t.get("store_payment_info").getAsBoolean()) {
            me.cardLastFour = card.substring(card.length() - 4);
            me.cardZip = str(t, "zip");
        }
    }

    // -----------------------------------------------------------------------------
    //
    //                          Helpers
    //
    // -----------------------------------------------------------------------------

    static JsonObject find(JsonArray list, String id, String param) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw error(404, "NOT_FOUND", "Not found: " + id, param);
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
