// Part of the game server stand-in (see GameServer): tournaments from the catalogue, matches made by
// joins and rematches and settled by score reports (fees and prizes moved through Accounts), live
// events, leaderboards computed from the settled matches, and ad units.
package com.lanravo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.lanravo.server.Accounts.iso;
import static com.lanravo.server.GameServer.error;
import static com.lanravo.server.GameServer.integer;
import static com.lanravo.server.GameServer.map;
import static com.lanravo.server.GameServer.money;
import static com.lanravo.server.GameServer.str;

final class Matches {

    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;
    /** The fields of the app's Tournament and LiveEvent: the JavaScript side reads each one, null where unset. */
    private static final String[] TOURNAMENT_FIELDS = {"id", "type", "name", "description", "cash_fee", "z_fee",
            "total_cash_prize", "total_z_prize", "ticketz_prize", "prizes", "custom_prizes", "max_players",
            "tutorial_image_url", "rules", "turn_based_type", "unlimited_score_type", "unlimited_score_type_message",
            "entries_required", "live_event", "start", "end"};
    private static final String[] LIVE_EVENT_FIELDS = {"id", "name", "description", "entries", "ticket_offers",
            "match_code_required", "match_code_entered", "stream_url", "start", "end", "event_url", "minimum_age",
            "signup_url", "subscribed", "share_message", "user_registered", "logo"};

    static final class Player {
        final String id;
        final Accounts.User user;
        String state;
        BigDecimal score = BigDecimal.ZERO;
        BigDecimal liveScore;
        int position;
        BigDecimal cashPrize = BigDecimal.ZERO;
        int zPrize;
        long ticketzPrize;
        String outcome;
        JsonElement device;
        BigDecimal feeCash = BigDecimal.ZERO;
        BigDecimal feeBonus = BigDecimal.ZERO;
        int feeZ;

        Player(String id, Accounts.User user, String state) {
            this.id = id;
            this.user = user;
            this.state = state;
        }

        boolean done() {
            return "FINISHED".equals(state) || "ABORTED".equals(state);
        }
    }

    static final class Match {
        final String id;
        final JsonObject tournament;
        final long started = System.currentTimeMillis();
        final long[] seeds = new long[4];
        final List<Player> players = new ArrayList<>();
        /** OPEN (takes players), FULL, COMPLETED or CANCELED. */
        String state = "OPEN";
        long finished;
        boolean rematch;
        String rematchId;

        Match(String id, JsonObject tournament) {
            this.id = id;
            this.tournament = tournament;
        }

        String tournamentId() {
            return str(tournament, "id");
        }

        Player of(Accounts.User user) {
            Player best = null;
            for (Player p : players) {
                if (p.user == user && (best == null || (p.position > 0 && p.position < best.position))) {
                    best = p;
                }
            }
            return best;
        }

        Player player(String id) {
            for (Player p : players) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
            return null;
        }
    }

    /** A user's record from the completed matches. */
    static final class Stats {
        int played;
        int wins;
        int streak;
        int bestStreak;
        BigDecimal cashWinnings = BigDecimal.ZERO;
        int zWinnings;
        String history;
        String pvpHistory;
    }

    private final JsonObject catalogue;
    private final Accounts accounts;
    private final long created = System.currentTimeMillis();
    private final List<Match> all = new ArrayList<>();
    /** Answers by "userId handler requestId", so a retried join or score report acts once. */
    private final Map<String, Object> done = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int matchSeq = 5000;
    private int playerSeq = 7000;
    private int heartbeatSeq;

    Matches(JsonObject catalogue, Accounts accounts) {
        this.catalogue = catalogue;
        this.accounts = accounts;
    }

    Object handle(String name, GameServer.Call call) {
        settleEndedEvents();
        Accounts.User me = call.user;
        switch (name) {
            case "tournament":
                return tournament(tournament(call.p("id"), "id"), me);
            case "tournamentsByCode":
                return byCode(me, call.q("match_code"));
            case "categories":
                return categories(me);
            case "subscribe":
            case "unsubscribe": {
                JsonObject t = tournament(call.p("id"), "id");
                if (!isLive(t)) {
                    throw error(400, "NOT_A_LIVE_EVENT", "Only live events have notifications.", "id");
                }
                if ("subscribe".equals(name)) {
                    me.subscriptions.add(str(t, "id"));
                } else {
                    me.subscriptions.remove(str(t, "id"));
                }
                return map("tournament_id", str(t, "id"), "subscribed", me.subscriptions.contains(str(t, "id")));
            }
            case "leaderboards": {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : catalogue.getAsJsonArray("leaderboards")) {
                    list.add(leaderboard(e.getAsJsonObject(), me, 0));
                    // The period that ended last, while the user is ranked on it (the results to congratulate).
                    Map<String, Object> ended = leaderboard(e.getAsJsonObject(), me, 1);
                    if (ended.get("player") != null) {
                        list.add(ended);
                    }
                }
                return list;
            }
            case "leaderboardPlayers": {
                JsonObject board = Accounts.find(catalogue.getAsJsonArray("leaderboards"), call.p("id"), "id");
                return page(standings(board, period(board, 0)), call, me.id);
            }
            case "ads":
                return ads(me, call.q("match"));
            case "matches": {
                List<Object> list = new ArrayList<>();
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (all.get(i).of(me) != null) {
                        list.add(render(all.get(i), me, null));
                    }
                }
                return list;
            }
            case "match":
                return render(own(call.p("match_id"), me, "match_id"), me, call);
            case "join":
            case "score":
                return once(name, call);
            case "rematch":
                return rematch(me, call.json());
            case "accept":
                return accept(me, own(call.p("match_id"), me, "match_id"), call.json());
            case "decline":
                return decline(me, own(call.p("match_id"), me, "match_id"));
            case "heartbeat":
                return heartbeat(me, call);
            default:
                throw error(404, "NOT_FOUND", "No such resource.", null);
        }
    }

    private Object once(String name, GameServer.Call call) {
        String requestId = call.header(GameServer.REQUEST_ID);
        String key = call.user.id + " " + name + " " + requestId;
        if (requestId != null && done.containsKey(key)) {
            return done.get(key);
        }
        Object result = "join".equals(name) ? join(call.user, call.json()) : score(call);
        if (requestId != null) {
            done.put(key, result);
        }
        return result;
    }

    // -----------------------------------------------------------------------------
    //
    //                          Tournaments
    //
    // -----------------------------------------------------------------------------

    private JsonObject tournament(String id, String param) {
        for (JsonElement e : catalogue.getAsJsonArray("tournaments")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw error(404, "TOURNAMENT_NOT_FOUND", "No such tournament.", param);
    }

    private static boolean isLive(JsonObject t) {
        return t.has("live_event") && t.get("live_event").isJsonObject();
    }

    private static boolean isCash(JsonObject t) {
        return money(t, "cash_fee").signum() > 0 || isLive(t);
    }

    /** A live event runs from starts_in_hours after the server started, for duration_hours. */
    private long[] window(JsonObject t) {
        JsonObject live = t.getAsJsonObject("live_event");
        long start = created + integer(live, "starts_in_hours", 0) * HOUR;
        return new long[]{start, start + integer(live, "duration_hours", 24) * HOUR};
    }

    /** The tournament as the user sees it: totals from the prize table, live-event state. */
    private JsonObject tournament(JsonObject t, Accounts.User me) {
        JsonObject r = t.deepCopy();
        r.remove("match_code");
        BigDecimal cash = BigDecimal.ZERO;
        int z = 0;
        if (t.has("prizes")) {
            for (JsonElement e : t.getAsJsonArray("prizes")) {
                cash = cash.add(money(e.getAsJsonObject(), "cash_prize"));
                z += integer(e.getAsJsonObject(), "z_prize", 0);
            }
        }
        r.addProperty("total_cash_prize", cash);
        r.addProperty("total_z_prize", z);
        if (isLive(t)) {
            String id = str(t, "id");
            long[] window = window(t);
            JsonObject live = r.getAsJsonObject("live_event");
            live.remove("starts_in_hours");
            live.remove("duration_hours");
            live.addProperty("entries", accounts.entries(me, t));
            live.addProperty("start", iso(window[0]));
            live.addProperty("end", iso(window[1]));
            live.addProperty("subscribed", me.subscriptions.contains(id));
            live.addProperty("user_registered", liveMatch(t, false) != null && liveMatch(t, false).of(me) != null);
            live.addProperty("match_code_entered", me.matchCodes.get(id));
            if (live.has("ticket_offers")) {
                for (JsonElement e : live.getAsJsonArray("ticket_offers")) {
                    e.getAsJsonObject().addProperty("start", iso(window[0]));
                    e.getAsJsonObject().addProperty("end", iso(window[1]));
                }
            }
            r.addProperty("start", iso(window[0]));
            r.addProperty("end", iso(window[1]));
            unset(live, LIVE_EVENT_FIELDS);
        }
        unset(r, TOURNAMENT_FIELDS);
        return r;
    }

    private static void unset(JsonObject o, String[] fields) {
        for (String field : fields) {
            if (!o.has(field)) {
                o.add(field, JsonNull.INSTANCE);
            }
        }
    }

    private Object byCode(Accounts.User me, String code) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("tournaments")) {
            JsonObject t = e.getAsJsonObject();
            if (code != null && str(t, "match_code") != null && str(t, "match_code").equalsIgnoreCase(code.trim())) {
                me.matchCodes.put(str(t, "id"), str(t, "match_code"));
                list.add(tournament(t, me));
            }
        }
        return list;
    }

    private Object categories(Accounts.User me) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("tournament_categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonArray tournaments = new JsonArray();
            for (JsonElement id : c.getAsJsonArray("tournament_ids")) {
                tournaments.add(tournament(tournament(id.getAsString(), "id"), me));
            }
            c.remove("tournament_ids");
            c.add("tournaments", tournaments);
            list.add(c);
        }
        return list;
    }

    // -----------------------------------------------------------------------------
    //
    //                          Joining and playing
    //
    // -----------------------------------------------------------------------------

    private Match own(String id, Accounts.User me, String param) {
        for (Match m : all) {
            if (m.id.equals(id) && m.of(me) != null) {
                return m;
            }
        }
        throw error(404, "MATCH_NOT_FOUND", "No such match.", param);
    }

    private Match create(JsonObject t) {
        Match m = new Match(String.valueOf(++matchSeq), t);
        for (int i = 0; i < m.seeds.length; i++) {
            m.seeds[i] = random.nextLong();
        }
        all.add(m);
        return m;
    }

    private Player add(Match m, Accounts.User user, String state) {
        Player p = new Player(String.valueOf(++playerSeq), user, state);
        m.players.add(p);
        return p;
    }

    /** The one open match of a live event, where every entry plays. */
    private Match liveMatch(JsonObject t, boolean create) {
        for (Match m : all) {
            if (m.tournamentId().equals(str(t, "id")) && "OPEN".equals(m.state)) {
                return m;
            }
        }
        return create ? create(t) : null;
    }

    private void checkFunds(Accounts.User me, JsonObject t) {
        if (me.cash.compareTo(money(t, "cash_fee")) < 0 || me.z < integer(t, "z_fee", 0)) {
            throw error(400, "INSUFFICIENT_FUNDS", "Not enough funds for the entry fee.", "tournament_id");
        }
    }

    /** Takes the entry fee; cash is taken from the bonus money first. */
    private void charge(Accounts.User me, Match m, Player p) {
        BigDecimal fee = money(m.tournament, "cash_fee");
        int zFee = integer(m.tournament, "z_fee", 0);
        BigDecimal fromBonus = me.bonus.min(fee);
        if (fee.signum() > 0 || zFee > 0) {
            accounts.record(me, "MATCH_ENTRY", fee.negate(), fromBonus.negate(), -zFee, 0, m.id);
        }
        p.feeCash = fee;
        p.feeBonus = fromBonus;
        p.feeZ = zFee;
    }

    /** A second player of a tournament lands in the first one's open match. */
    private Object join(Accounts.User me, JsonObject body) {
        JsonObject t = tournament(str(body, "tournament_id"), "tournament_id");
        Match m = null;
        if (isLive(t)) {
            long[] window = window(t);
            long now = System.currentTimeMillis();
            if (now < window[0] || now >= window[1]) {
                throw error(400, "EVENT_NOT_RUNNING", "This event is not running.", "tournament_id");
            }
            int need = integer(t, "entries_required", 0);
            int left = accounts.entries(me, t);
            if (left < need) {
                throw error(400, "NOT_ENOUGH_ENTRIES", "You have no entries left for this event.", "tournament_id");
            }
            checkFunds(me, t);
            me.entries.put(str(t, "id"), left - need);
            m = liveMatch(t, true);
        } else {
            checkFunds(me, t);
            for (Match x : all) {
                if (x.tournamentId().equals(str(t, "id")) && "OPEN".equals(x.state) && !x.rematch && x.of(me) == null) {
                    m = x;
                    break;
                }
            }
            if (m == null) {
                m = create(t);
            }
        }
        Player p = add(m, me, "STARTED");
        p.device = body.get("device");
        charge(me, m, p);
        if (!isLive(t) && m.players.size() >= integer(t, "max_players", 2)) {
            m.state = "FULL";
        }
        return render(m, me, null);
    }

    /** The end of a turn: FINISHED with a score or ABORTED; the last one settles the match. */
    private Object score(GameServer.Call call) {
        Match m = own(call.p("match_id"), call.user, "match_id");
        Player p = m.player(call.p("player_id"));
        if (p == null || p.user != call.user) {
            throw error(404, "PLAYER_NOT_FOUND", "No such player.", "player_id");
        }
        if (!"STARTED".equals(p.state)) {
            throw error(400, "PLAYER_NOT_PLAYING", "This turn has already ended.", "player_id");
        }
        JsonObject body = call.json();
        String state = str(body, "state");
        if ("FINISHED".equals(state)) {
            if (!body.has("score") || body.get("score").isJsonNull() || body.get("score").getAsBigDecimal().signum() < 0) {
                throw error(400, "INVALID_PARAMETER", "A finished turn needs its score.", "score");
            }
            p.score = body.get("score").getAsBigDecimal();
        } else if ("ABORTED".equals(state)) {
            p.score = BigDecimal.ZERO;
        } else {
            throw error(400, "INVALID_PARAMETER", "The state must be FINISHED or ABORTED.", "state");
        }
        p.state = state;
        settleIfDone(m);
        return render(m, call.user, null);
    }

    private Object heartbeat(Accounts.User me, GameServer.Call call) {
        Match m = own(call.p("match_id"), me, "match_id");
        Player p = m.player(call.p("player_id"));
        if (p == null || p.user != me) {
            throw error(404, "PLAYER_NOT_FOUND", "No such player.", "player_id");
        }
        if (!"STARTED".equals(p.state)) {
            throw error(400, "PLAYER_NOT_PLAYING", "This turn has already ended.", "player_id");
        }
        JsonObject body = call.json();
        if (!body.has("score") || body.get("score").isJsonNull()) {
            throw error(400, "INVALID_PARAMETER", "A heartbeat needs the score.", "score");
        }
        p.liveScore = body.get("score").getAsBigDecimal();
        return map("id", String.valueOf(++heartbeatSeq), "player_id", p.id, "score", p.liveScore,
                "reported_at", str(body, "reported_at"));
    }

    /** Challenges the other players of a completed match to the same tournament again. */
    private Object rematch(Accounts.User me, JsonObject body) {
        Match previous = own(str(body, "match_id"), me, "match_id");
        if (!"COMPLETED".equals(previous.state) || isLive(previous.tournament)) {
            throw error(400, "MATCH_NOT_COMPLETED", "Only a completed match can be played again.", "match_id");
        }
        if (!previous.tournamentId().equals(str(body, "tournament_id"))) {
            throw error(400, "INVALID_PARAMETER", "The rematch is in the match's tournament.", "tournament_id");
        }
        if (previous.rematchId != null) {
            throw error(400, "REMATCH_EXISTS", "This match has already been played again.", "match_id");
        }
        checkFunds(me, previous.tournament);
        Match m = create(previous.tournament);
        m.rematch = true;
        m.state = "FULL";
        previous.rematchId = m.id;
        Player p = add(m, me, "STARTED");
        p.device = body.get("device");
        charge(me, m, p);
        for (Player other : previous.players) {
            if (other.user != me && m.of(other.user) == null) {
                add(m, other.user, "PENDING");
            }
        }
        return render(m, me, null);
    }

    private Object accept(Accounts.User me, Match m, JsonObject body) {
        Player p = m.of(me);
        if (!"PENDING".equals(p.state) || "CANCELED".equals(m.state)) {
            throw error(400, "NO_CHALLENGE", "There is no challenge to accept.", "match_id");
        }
        checkFunds(me, m.tournament);
        p.state = "STARTED";
        p.device = body.get("device");
        charge(me, m, p);
        return render(m, me, null);
    }

    /** Declining a challenge cancels the rematch and gives the fees back. */
    private Object decline(Accounts.User me, Match m) {
        Player p = m.of(me);
        if (!"PENDING".equals(p.state) || "CANCELED".equals(m.state)) {
            throw error(400, "NO_CHALLENGE", "There is no challenge to decline.", "match_id");
        }
        p.state = "DECLINED";
        m.state = "CANCELED";
        m.finished = System.currentTimeMillis();
        for (Player x : m.players) {
            if (x.feeCash.signum() > 0 || x.feeZ > 0) {
                accounts.record(x.user, "MATCH_REFUND", x.feeCash, x.feeBonus, x.feeZ, 0, m.id);
            }
        }
        return map("match_id", m.id, "category", "CANCELED");
    }

    // -----------------------------------------------------------------------------
    //
    //                          Settling
    //
    // -----------------------------------------------------------------------------

    private void settleIfDone(Match m) {
        if (isLive(m.tournament) || "COMPLETED".equals(m.state) || "CANCELED".equals(m.state)
                || m.players.size() < integer(m.tournament, "max_players", 2)) {
            return;
        }
        for (Player p : m.players) {
            if (!p.done()) {
                return;
            }
        }
        settle(m);
    }

    /** A live event is settled when it ends; entries still playing then count as aborted. */
    private void settleEndedEvents() {
        for (Match m : new ArrayList<>(all)) {
            if (isLive(m.tournament) && "OPEN".equals(m.state) && System.currentTimeMillis() >= window(m.tournament)[1]) {
                for (Player p : m.players) {
                    if (!p.done()) {
                        p.state = "ABORTED";
                    }
                }
                settle(m);
            }
        }
    }

    /** Best score first; tied players share their places' prizes. Aborted turns win nothing. */
    private void settle(Match m) {
        List<Player> ranked = ranked(m);
        JsonArray prizes = m.tournament.has("prizes") ? m.tournament.getAsJsonArray("prizes") : new JsonArray();
        int n = ranked.size();
        for (int i = 0; i < n; ) {
            Player first = ranked.get(i);
            boolean finished = "FINISHED".equals(first.state);
            int j = i + 1;
            while (finished && j < n && "FINISHED".equals(ranked.get(j).state)
                    && ranked.get(j).score.compareTo(first.score) == 0) {
                j++;
            }
            BigDecimal cash = BigDecimal.ZERO;
            int z = 0;
            for (JsonElement e : prizes) {
                int position = integer(e.getAsJsonObject(), "position", 0);
                if (position > i && position <= j) {
                    cash = cash.add(money(e.getAsJsonObject(), "cash_prize"));
                    z += integer(e.getAsJsonObject(), "z_prize", 0);
                }
            }
            int shares = j - i;
            for (int x = i; x < j; x++) {
                Player p = ranked.get(x);
                p.position = i + 1;
                if (finished) {
                    p.cashPrize = cash.divide(BigDecimal.valueOf(shares), 2, RoundingMode.DOWN);
                    p.zPrize = z / shares;
                }
                p.outcome = finished && i == 0 ? (shares == 1 ? "WIN" : "DRAW") : "LOSS";
            }
            i = j;
        }
        for (Player p : ranked) {
            if (p.cashPrize.signum() > 0) {
                accounts.record(p.user, "MATCH_PRIZE", p.cashPrize, BigDecimal.ZERO, 0, 0, m.id);
            }
            if (p.zPrize > 0) {
                accounts.record(p.user, "MATCH_PRIZE", BigDecimal.ZERO, BigDecimal.ZERO, p.zPrize, 0, m.id);
            }
            if ("FINISHED".equals(p.state)) {
                p.ticketzPrize = (long) integer(m.tournament, "ticketz_prize", 0) * accounts.multiplier(p.user);
                if (p.ticketzPrize > 0) {
                    accounts.record(p.user, "TICKETZ_EARNED", BigDecimal.ZERO, BigDecimal.ZERO, 0, p.ticketzPrize, m.id);
                }
            }
        }
        m.state = "COMPLETED";
        m.finished = System.currentTimeMillis();
    }

    /** Finished turns by score (best first), then the others, each group in joining order. */
    private static List<Player> ranked(Match m) {
        List<Player> list = new ArrayList<>(m.players);
        Collections.sort(list, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                boolean fa = "FINISHED".equals(a.state);
                boolean fb = "FINISHED".equals(b.state);
                if (fa != fb) {
                    return fa ? -1 : 1;
                }
                return fa ? b.score.compareTo(a.score) : 0;
            }
        });
        return list;
    }

    // -----------------------------------------------------------------------------
    //
    //                          Matches as a user sees them
    //
    // -----------------------------------------------------------------------------

    private Map<String, Object> render(Match m, Accounts.User me, GameServer.Call paging) {
        JsonObject t = m.tournament;
        Player mine = m.of(me);
        boolean completed = "COMPLETED".equals(m.state);
        boolean record = isCash(t);
        List<Player> order = completed || isLive(t) ? ranked(m) : m.players;
        List<Map<String, Object>> players = new ArrayList<>();
        for (Player p : order) {
            Map<String, Object> row = player(m, p, record);
            if (isLive(t) && !completed) {
                row.put("position", order.indexOf(p) + 1);
            }
            players.add(row);
        }
        if (paging != null && (paging.q("limit") != null || paging.q("starting_after") != null
                || paging.q("ending_before") != null || paging.q("around_me") != null)) {
            players = page(players, paging, mine.id);
        }
        String category = "CANCELED".equals(m.state) ? "CANCELED" : completed ? "COMPLETED"
                : isLive(t) ? "LIVE" : "PENDING".equals(mine.state) ? "YOUR_TURN" : "PENDING";
        return map("id", m.id, "name", str(t, "name"), "tournament_id", m.tournamentId(),
                "started_at", iso(m.started), "finished_at", m.finished == 0 ? null : iso(m.finished),
                "category", category, "type", str(t, "type"),
                "can_challenge_rematch", completed && !isLive(t) && m.rematchId == null && m.players.size() > 1,
                "is_rematch", m.rematch, "replay_url", replayUrl(mine, record),
                "random_number_seed", m.seeds[0], "random_number_seeds", m.seeds,
                "random_number_strategy", "MERSENNE", "record_replay", record,
                "players", players, "rules", t.get("rules"));
    }

    private Map<String, Object> player(Match m, Player p, boolean record) {
        String shoutout = null;
        for (JsonElement e : catalogue.getAsJsonArray("shoutouts")) {
            if (str(e.getAsJsonObject(), "id").equals(p.user.activeShoutout)) {
                shoutout = str(e.getAsJsonObject(), "text");
            }
        }
        BigDecimal best = BigDecimal.ZERO;
        for (Match x : all) {
            if (x.tournamentId().equals(m.tournamentId())) {
                for (Player q : x.players) {
                    if (q.user == p.user && "FINISHED".equals(q.state) && q.score.compareTo(best) > 0) {
                        best = q.score;
                    }
                }
            }
        }
        BigDecimal score = "STARTED".equals(p.state) && p.liveScore != null ? p.liveScore : p.score;
        return map("id", p.id, "user_id", p.user.id, "name", p.user.username, "avatar_url", p.user.avatarUrl,
                "score", score, "best_score", best, "position", p.position, "cash_prize", p.cashPrize,
                "z_prize", p.zPrize, "ticketz_prize", p.ticketzPrize, "shoutout", shoutout, "state", p.state,
                "entry_id", p.id, "replay_url", replayUrl(p, record), "outcome", p.outcome);
    }

    /** Recorded turns (cash tournaments) are served from the replay CDN under the player id. */
    private String replayUrl(Player p, boolean record) {
        if (!record || p == null || !"FINISHED".equals(p.state)) {
            return null;
        }
        JsonObject replay = catalogue.getAsJsonObject("replay");
        return str(replay, "cdn_base_url") + "/" + str(replay, "application_name") + "/" + p.id
                + str(replay, "cdn_file_extension");
    }

    /** limit with a cursor (starting_after / ending_before an id), or the page around my row. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, GameServer.Call call, String myId) {
        int limit = call.q("limit") != null ? Integer.parseInt(call.q("limit")) : rows.size();
        int from = 0;
        int to;
        if (call.q("starting_after") != null) {
            from = indexOf(rows, call.q("starting_after")) + 1;
            to = Math.min(rows.size(), from + limit);
        } else if (call.q("ending_before") != null) {
            int i = indexOf(rows, call.q("ending_before"));
            to = i < 0 ? rows.size() : i;
            from = Math.max(0, to - limit);
        } else if ("true".equals(call.q("around_me")) && indexOf(rows, myId) >= 0) {
            from = Math.max(0, Math.min(indexOf(rows, myId) - limit / 2, rows.size() - limit));
            to = Math.min(rows.size(), from + limit);
        } else {
            to = Math.min(rows.size(), limit);
        }
        return new ArrayList<>(rows.subList(from, to));
    }

    private static int indexOf(List<Map<String, Object>> rows, String id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).get("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    Stats stats(Accounts.User user, Accounts.User viewer) {
        Stats stats = new Stats();
        List<Match> finished = new ArrayList<>();
        for (Match m : all) {
            if ("COMPLETED".equals(m.state) && m.of(user) != null) {
                finished.add(m);
            }
        }
        Collections.sort(finished, new Comparator<Match>() {
            @Override
            public int compare(Match a, Match b) {
                return Long.compare(a.finished, b.finished);
            }
        });
        StringBuilder history = new StringBuilder();
        StringBuilder pvp = new StringBuilder();
        for (Match m : finished) {
            for (Player p : m.players) {
                if (p.user == user) {
                    stats.cashWinnings = stats.cashWinnings.add(p.cashPrize);
                    stats.zWinnings += p.zPrize;
                }
            }
            String outcome = m.of(user).outcome;
            char result = "WIN".equals(outcome) ? 'W' : "DRAW".equals(outcome) ? 'D' : 'L';
            stats.played++;
            if (result == 'W') {
                stats.wins++;
                stats.streak++;
                stats.bestStreak = Math.max(stats.bestStreak, stats.streak);
            } else {
                stats.streak = 0;
            }
            history.append(result);
            if (viewer != null && viewer != user && !isLive(m.tournament) && m.of(viewer) != null) {
                pvp.append(result);
            }
        }
        stats.history = pad(history);
        stats.pvpHistory = viewer == null || viewer == user ? null : pad(pvp);
        return stats;
    }

    /** The last ten results, oldest first, filled up with N (no game). */
    private static String pad(StringBuilder results) {
        String last = results.length() > 10 ? results.substring(results.length() - 10) : results.toString();
        StringBuilder s = new StringBuilder();
        for (int i = last.length(); i < 10; i++) {
            s.append('N');
        }
        return s.append(last).toString();
    }

    // -----------------------------------------------------------------------------
    //
    //                          Leaderboards and ads
    //
    // -----------------------------------------------------------------------------

    /** Added to the clock of the leaderboard periods by endLeaderboardPeriods. */
    private long periodShift;

    /** The current period of a board (back = 0) or one before it: period_days long, counted from the epoch. */
    private long[] period(JsonObject board, int back) {
        long length = integer(board, "period_days", 7) * DAY;
        long start = (System.currentTimeMillis() + periodShift) / length * length - back * length;
        return new long[]{start, start + length};
    }

    /** Moves the leaderboards' clock on by the longest period: the current periods end. */
    void endLeaderboardPeriods() {
        int days = 0;
        for (JsonElement e : catalogue.getAsJsonArray("leaderboards")) {
            days = Math.max(days, integer(e.getAsJsonObject(), "period_days", 7));
        }
        periodShift += days * DAY;
    }

    /** Winnings in the board's currency from the matches settled in the given period. */
    private List<Map<String, Object>> standings(JsonObject board, long[] period) {
        final boolean cashBoard = "CASH".equals(str(board, "type"));
        final Map<Accounts.User, BigDecimal> winnings = new LinkedHashMap<>();
        final Map<Accounts.User, Long> updated = new HashMap<>();
        for (Match m : all) {
            if ("COMPLETED".equals(m.state) && isCash(m.tournament) == cashBoard
                    && m.finished >= period[0] && m.finished < period[1]) {
                for (Player p : m.players) {
                    BigDecimal won = cashBoard ? p.cashPrize : BigDecimal.valueOf(p.zPrize);
                    BigDecimal before = winnings.get(p.user);
                    winnings.put(p.user, before == null ? won : before.add(won));
                    updated.put(p.user, m.finished);
                }
            }
        }
        List<Accounts.User> users = new ArrayList<>(winnings.keySet());
        Collections.sort(users, new Comparator<Accounts.User>() {
            @Override
            public int compare(Accounts.User a, Accounts.User b) {
                int c = winnings.get(b).compareTo(winnings.get(a));
                return c != 0 ? c : Long.compare(updated.get(a), updated.get(b));
            }
        });
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every row its own place (the app tells rows apart by place): a tie goes to who got there first.
        for (int i = 0; i < users.size(); i++) {
            Accounts.User u = users.get(i);
            rows.add(map("id", u.id, "user_id", u.id, "name", u.username, "picture_url", u.avatarUrl,
                    "place", i + 1, "winnings", winnings.get(u), "updated_at", iso(updated.get(u))));
        }
        return rows;
    }

    private Map<String, Object> leaderboard(JsonObject board, Accounts.User me, int back) {
        long[] period = period(board, back);
        List<Map<String, Object>> rows = standings(board, period);
        Map<String, Object> mine = null;
        for (Map<String, Object> row : rows) {
            if (me.id.equals(row.get("user_id"))) {
                mine = row;
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement e : board.getAsJsonArray("prizes")) {
            total = total.add(money(e.getAsJsonObject(), "amount"));
        }
        // The games still to play before the board unlocks (the app asks for "N more games").
        int unlock = Math.max(0, integer(board, "games_to_unlock", 0) - stats(me, null).played);
        return map("id", back == 0 ? str(board, "id") : str(board, "id") + "@" + period[0], "type", str(board, "type"),
                "state", back == 0 ? "STARTED" : "COMPLETED",
                "starts_at", iso(period[0]), "ends_at", iso(period[1]), "prizes", board.get("prizes"),
                "top_players", rows.subList(0, Math.min(3, rows.size())), "player", mine,
                "num_players", rows.size(), "games_to_unlock", unlock,
                "locked", unlock > 0, "total_prizes", total);
    }

    /** Rank and winnings on the first cash board and the first Z board (0 when not ranked). */
    Map<String, Object> leaderboardInfo(Accounts.User user) {
        Map<String, Object> info = map("cash_rank", 0, "cash_winnings", BigDecimal.ZERO, "z_rank", 0, "z_winnings", 0);
        for (String type : new String[]{"CASH", "Z"}) {
            for (JsonElement e : catalogue.getAsJsonArray("leaderboards")) {
                if (type.equals(str(e.getAsJsonObject(), "type"))) {
                    for (Map<String, Object> row : standings(e.getAsJsonObject(), period(e.getAsJsonObject(), 0))) {
                        if (user.id.equals(row.get("user_id"))) {
                            String prefix = type.toLowerCase();
                            info.put(prefix + "_rank", row.get("place"));
                            info.put(prefix + "_winnings", "CASH".equals(type) ? row.get("winnings")
                                    : ((BigDecimal) row.get("winnings")).intValue());
                        }
                    }
                    break;
                }
            }
        }
        return info;
    }

    /** The configured units; for a match, targeted with its tournament as a keyword. */
    private Object ads(Accounts.User me, String matchId) {
        Match m = matchId == null ? null : own(matchId, me, "match");
        List<Object> list = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("ad_units")) {
            JsonObject unit = e.getAsJsonObject().deepCopy();
            if (m != null) {
                String keywords = str(unit, "keywords");
                unit.addProperty("keywords", (keywords == null ? "" : keywords + ",") + "tournament:" + m.tournamentId());
            }
            list.add(unit);
        }
        return list;
    }
}
