// Stand-in for the game's REST server (the game host and its payment host), which is not rebuilt.
// It serves the paths of LanravoApi, UserApi, OAuthApi and PaymentApi on 127.0.0.1 with state kept
// in memory: users and tokens (Accounts), tournaments, matches and leaderboards (Matches), computed
// from the requests and from what an operator configures in stubs/catalogue.json. Payments are
// billing: they answer unpaid unless a test calls setAcceptPayments(true).
package com.lanravo.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {

    static final Charset UTF8 = Charset.forName("UTF-8");
    /** The client's id for a request (UserApi.REQUEST_ID): a repeated id gets the first answer. */
    static final String REQUEST_ID = "X-Lanravo-Request-Id";
    /** The app's JSON naming (Lanravo.GSON); answers are built from maps with snake_case keys, nulls kept. */
    static final Gson GSON = new GsonBuilder().serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /** host, method, path, auth (none, basic, bearer, own = bearer on the caller's own {uid}), handler. */
    private static final String[][] ROUTES = {
            {"game", "POST", "/v1/oauth/token", "basic", "token"},
            {"game", "POST", "/v1/users", "basic", "createUser"},
            {"game", "POST", "/v1/password_resets", "basic", "resetPassword"},
            {"game", "GET", "/v1/users/me", "bearer", "me"},
            {"game", "GET", "/v1/users/{uid}", "bearer", "getUser"},
            {"game", "PATCH", "/v1/users/{uid}", "own", "updateUser"},
            {"game", "POST", "/v1/users/{uid}/avatar", "own", "setAvatar"},
            {"game", "POST", "/v1/users/{uid}/checkins", "own", "checkin"},
            {"game", "POST", "/v1/users/{uid}/email_verifications", "own", "sendVerification"},
            {"game", "GET", "/v1/users/{uid}/profile", "bearer", "profile"},
            {"game", "GET", "/v1/users/{uid}/personal_info", "own", "getPersonalInfo"},
            {"game", "PUT", "/v1/users/{uid}/personal_info", "own", "putPersonalInfo"},
            {"game", "GET", "/v1/users/{uid}/matches", "own", "matches"},
            {"game", "POST", "/v1/users/{uid}/matches", "own", "join"},
            {"game", "GET", "/v1/users/{uid}/matches/{match_id}", "own", "match"},
            {"game", "DELETE", "/v1/users/{uid}/matches/{match_id}", "own", "decline"},
            {"game", "POST", "/v1/users/{uid}/matches/{match_id}/accept", "own", "accept"},
            {"game", "PATCH", "/v1/users/{uid}/matches/{match_id}/players/{player_id}", "own", "score"},
            {"game", "POST", "/v1/users/{uid}/matches/{match_id}/players/{player_id}/heartbeats", "own", "heartbeat"},
            {"game", "POST", "/v1/users/{uid}/rematches", "own", "rematch"},
            {"game", "GET", "/v1/users/{uid}/trophies", "bearer", "trophies"},
            {"game", "PATCH", "/v1/users/{uid}/trophies/{trophy_id}", "own", "claimTrophy"},
            {"game", "GET", "/v1/users/{uid}/friend_invitation", "own", "invitation"},
            {"game", "GET", "/v1/users/{uid}/shoutouts", "own", "shoutouts"},
            {"game", "PATCH", "/v1/users/{uid}/shoutouts/{shoutout_id}", "own", "activateShoutout"},
            {"game", "POST", "/v1/users/{uid}/shoutouts/{shoutout_id}/purchase", "own", "buyShoutout"},
            {"game", "GET", "/v1/users/{uid}/transactions", "own", "transactions"},
            {"game", "GET", "/v1/transaction_categories", "bearer", "transactionCategories"},
            {"game", "GET", "/v1/users/{uid}/support_tickets", "own", "tickets"},
            {"game", "POST", "/v1/users/{uid}/support_tickets", "own", "newTicket"},
            {"game", "GET", "/v1/users/{uid}/support_tickets/{ticket_id}/comments", "own", "comments"},
            {"game", "POST", "/v1/users/{uid}/support_tickets/{ticket_id}/comments", "own", "newComment"},
            {"game", "POST", "/v1/users/{uid}/push_tokens", "own", "pushToken"},
            {"game", "DELETE", "/v1/users/{uid}/push_tokens/{push_id}", "own", "deletePushToken"},
            {"game", "POST", "/v1/tournaments/{id}/notification_subscriptions", "bearer", "subscribe"},
            {"game", "DELETE", "/v1/tournaments/{id}/notification_subscriptions", "bearer", "unsubscribe"},
            {"game", "GET", "/v1/tournaments/{id}", "bearer", "tournament"},
            {"game", "GET", "/v1/tournaments", "bearer", "tournamentsByCode"},
            {"game", "GET", "/v1/tournament_categories", "bearer", "categories"},
            {"game", "GET", "/v1/store", "bearer", "store"},
            {"game", "GET", "/v1/leaderboards", "bearer", "leaderboards"},
            {"game", "GET", "/v1/leaderboards/{id}/players", "bearer", "leaderboardPlayers"},
            {"game", "GET", "/v1/settings", "bearer", "settings"},
            {"game", "GET", "/v1/settings/replay", "bearer", "replaySettings"},
            {"game", "GET", "/v1/support", "bearer", "support"},
            {"game", "GET", "/v1/ads/mopub", "bearer", "ads"},
            {"game", "GET", "/v1/ticketz", "bearer", "ticketz"},
            {"game", "GET", "/v1/ticketz_prizes", "bearer", "ticketzPrizes"},
            {"game", "GET", "/v1/promos/{code}", "bearer", "promo"},
            {"game", "PATCH", "/v1/promos/{code}", "bearer", "claimPromo"},
            // Plain pages a browser, an image loader or a mail link fetches, without the API headers.
            {"game", "GET", "/v1/help_categories", "none", "helpCategories"},
            {"game", "GET", "/v1/help_categories/{id}", "none", "helpPages"},
            {"game", "GET", "/v1/avatars/{file}", "none", "avatar"},
            {"game", "GET", "/v1/email_verifications/{code}", "none", "verifyEmail"},
            {"payment", "POST", "/v1/users/{uid}/transactions", "own", "payTransaction"},
            {"payment", "POST", "/v1/users/{uid}/ticket_purchases", "own", "payTickets"},
    };

    private static HttpServer sServer;
    private static ExecutorService sPool;
    private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean sAppDisabled;
    private static volatile boolean sAcceptPayments;

    static JsonObject catalogue;
    static Accounts accounts;
    static Matches matches;

    private GameServer() {
    }

    // -----------------------------------------------------------------------------
    //
    //                          Public API (the start and tests)
    //
    // -----------------------------------------------------------------------------

    /**
     * Starts on 127.0.0.1:port with fresh state read from stubs/catalogue.json (a running server is
     * stopped first).
     */
    public static synchronized void start(int port) throws IOException {
        stop();
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/catalogue.json").toPath()), UTF8)).getAsJsonObject();
        accounts = new Accounts(catalogue);
        matches = new Matches(catalogue, accounts);
        sRequests.clear();
        sAppDisabled = false;
        sAcceptPayments = false;
        sServer = HttpServer.create(new InetSocketAddress(
                InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        sPool = Executors.newFixedThreadPool(8);
        sServer.setExecutor(sPool);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sPool.shutdownNow();
            sServer = null;
        }
    }

    /** Makes an access token expired, as if its lifetime had run out. */
    public static void expireToken(String accessToken) {
        synchronized (accounts) {
            accounts.expire(accessToken);
        }
    }

    /** Ends the leaderboards' current periods, as if their time had run out; new ones start. */
    public static void endLeaderboardPeriods() {
        synchronized (accounts) {
            matches.endLeaderboardPeriods();
        }
    }

    /** While on, every API request is refused with 403 PERMISSION_DENIED (the game is blocked). */
    public static void setAppDisabled(boolean disabled) {
        sAppDisabled = disabled;
    }

    /** Billing: while off (the default) deposits and ticket purchases answer unpaid. */
    public static void setAcceptPayments(boolean accept) {
        sAcceptPayments = accept;
    }

    /** Requests served so far, as "METHOD /path" (the token endpoint adds the grant type). */
    public static List<String> requests() {
        synchronized (sRequests) {
            return new ArrayList<>(sRequests);
        }
    }

    /** Mail the server sent to an address (verification links, new passwords). */
    public static List<String> mailTo(String email) {
        synchronized (accounts) {
            return new ArrayList<>(accounts.mailTo(email));
        }
    }

    /** Runs on its own: java ... com.lanravo.server.GameServer [port]. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Game server stand-in on 127.0.0.1:" + sServer.getAddress().getPort());
    }

    // -----------------------------------------------------------------------------
    //
    //                          Requests
    //
    // -----------------------------------------------------------------------------

    /** An error answered as [{name, message, param}]. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String name;
        final String param;

        ApiError(int status, String name, String message, String param) {
            super(message);
            this.status = status;
            this.name = name;
            this.param = param;
        }
    }

    static ApiError error(int status, String name, String message, String param) {
        return new ApiError(status, name, message, param);
    }

    /** A raw answer (images, pages) instead of JSON. */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: path parameters, query, headers, body and the signed-in user. */
    static final class Call {
        final String method;
        final String path;
        final HttpExchange exchange;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> query;
        final byte[] body;
        Accounts.User user;

        Call(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = GameServer.form(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        String p(String name) {
            return params.get(name);
        }

        String q(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** http://host[:port] the request was sent to, for links back to this server. */
        String base() {
            return "http://" + header("Host");
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            try {
                JsonElement element = JsonParser.parseString(new String(body, UTF8));
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // answered below
            }
            throw error(400, "INVALID_REQUEST", "The request body is not a JSON object.", null);
        }

        Map<String, String> form() {
            return GameServer.form(new String(body, UTF8));
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Call call = new Call(exchange, read(exchange.getRequestBody()));
            Object result;
            try {
                result = route(call);
            } catch (ApiError e) {
                status = e.status;
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("name", e.name);
                err.put("message", e.getMessage());
                err.put("param", e.param);
                result = Collections.singletonList(err);
            }
            if (result instanceof Raw) {
                type = ((Raw) result).type;
                out = ((Raw) result).bytes;
            } else {
                out = GSON.toJson(result).getBytes(UTF8);
            }
        } catch (RuntimeException e) {
            status = 500;
            out = ("[{\"name\":\"SERVER_ERROR\",\"message\":" + GSON.toJson(String.valueOf(e)) + "}]").getBytes(UTF8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // One request a connection: a client keeps no connection to a server that a test stops.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Object route(Call call) {
        String host = call.header("Host") == null ? "" : call.header("Host").toLowerCase();
        String kind = host.startsWith("payment.") ? "payment" : "game";
        String[] route = null;
        boolean pathFound = false;
        for (String[] r : ROUTES) {
            if (r[0].equals(kind) && match(r[2], call.path, call.params)) {
                pathFound = true;
                if (r[1].equals(call.method)) {
                    route = r;
                    break;
                }
            }
        }
        String entry = call.method + " " + call.path;
        if (route != null && "token".equals(route[4])) {
            entry += " " + call.form().get("grant_type");
        }
        sRequests.add(entry);
        if (route == null) {
            call.params.clear();
            throw pathFound ? error(405, "METHOD_NOT_ALLOWED", "Method not allowed.", null)
                    : error(404, "NOT_FOUND", "No such resource.", null);
        }
        String auth = route[3];
        if (!"none".equals(auth) && sAppDisabled) {
            throw error(403, "PERMISSION_DENIED", "Application was generally blocked", null);
        }
        synchronized (accounts) {
            if ("basic".equals(auth)) {
                checkClient(call.header("Authorization"));
            } else if (!"none".equals(auth)) {
                call.user = accounts.userForToken(call.header("Authorization"));
                if ("own".equals(auth) && !call.user.id.equals(call.p("uid"))) {
                    throw error(403, "FORBIDDEN", "This belongs to another user.", "uid");
                }
            }
            if ("payment".equals(kind)) {
                return accounts.payment(route[4], call, sAcceptPayments);
            }
            Object result = accounts.handle(route[4], call);
            return result != Accounts.UNHANDLED ? result : matches.handle(route[4], call);
        }
    }

    /** Basic auth must name this game's id as the user with an empty password. */
    private static void checkClient(String authorization) {
        String expected = catalogue.get("game_id").getAsString() + ":";
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF8);
                if (expected.equals(decoded)) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                // answered below
            }
        }
        throw error(401, "INVALID_CLIENT", "Unknown game.", null);
    }

    private static boolean match(String pattern, String path, Map<String, String> params) {
        String[] want = pattern.split("/");
        String[] got = path.split("/");
        if (want.length != got.length) {
            return false;
        }
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{")) {
                found.put(want[i].substring(1, want[i].length() - 1), decode(got[i]));
            } else if (!want[i].equals(got[i])) {
                return false;
            }
        }
        params.putAll(found);
        return true;
    }

    // -----------------------------------------------------------------------------
    //
    //                          Helpers for the handlers
    //
    // -----------------------------------------------------------------------------

    /** A JSON object from alternating keys and values, in that order. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    static java.math.BigDecimal money(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? java.math.BigDecimal.ZERO : e.getAsBigDecimal();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && raw.length() > 0) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
