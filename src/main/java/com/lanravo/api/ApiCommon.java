/*
 * Sets up and holds the REST clients for the game API and manages the OAuth tokens they send.
 * ApiSetup must run first: it builds an OAuth client whose interceptor sends Basic auth derived
 * from the game id, then a main adapter whose interceptor later carries the Bearer token. From
 * that adapter it creates either the user or the payment API, depending on apiType. Login, user
 * creation and token refresh store the grant in the global preferences and copy its access token
 * into the main interceptor, and refreshToken uses a lock so concurrent refreshes do not overlap.
 * updateUserMatches pulls the user's matches into the local database and announces them on
 * SingletonBus.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;

import com.lanravo.Lanravo;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.RandomHelper;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ApiCommon {

    public final static String BASIC = "Basic %s";
    public final static String BEARER = "Bearer %s";
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_BAD_REQUEST = 400;

    private LanravoUserPreferences mPrefs = null;
    private LanravoDBHelper mData = null;

    private RestAdapter mRestAdapter = null;

    private UserApi mUserApi = null;
    private PaymentApi mPaymentApi = null;
    private OAuthApi mOAuthApi = null;
    private LanravoApi mLanravoApi = null;
    private LocationUtils locationUtils = null;
    private LanravoPreferences prefGlobal = null;

    /**
     * Becomes true when the callback started by restartLocationUpdates fires and stays false until
     * then.
     */
    private boolean didReceiveLocationUpdates = false;

    /**
     * Interceptor for the OAuth client; it holds the Basic auth value plus the device, location
     * and language values set in ApiSetup.
     */
    private final LanravoInterceptor mOAuthIntercepter = new LanravoInterceptor();
    /**
     * Interceptor for the main adapter; its auth value is the Bearer token that setAuthToken
     * writes.
     */
    private final LanravoInterceptor mLanravoInterceptor =
            (LanravoInterceptor) new LanravoInterceptor.Creator().create();

    /**
     * Stores and applies a token grant, or clears the stored grant when the token endpoint rejects
     * it; the optional LanravoCallback receives the outcome of interactive logins, while the
     * refresh path passes no callback.
     */
    private class GrantCallback implements Callback<OAuthApi.Grant> {

        private ApiCommon apiCommon;
        private LanravoCallback callback;

        public GrantCallback(ApiCommon apiCommon) {
            this.apiCommon = apiCommon;
        }

        public GrantCallback(ApiCommon apiCommon, LanravoCallback callback) {
            this.apiCommon = apiCommon;
            this.callback = callback;
        }

        /**
         * Saves the grant with the current time, then switches the main interceptor to Bearer so
         * later requests use the new token; the caller's callback runs last with the raw response,
         * which is null on the refresh path.
         */
        public void handleGrant(OAuthApi.Grant grant, Response response) {
            prefGlobal.updateGrant(grant, System.currentTimeMillis());
            apiCommon.setAuthToken();
            if (callback != null) {
                callback.success(response);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A 400 or 401 from the token endpoint means the grant was rejected, so it is dropped
            // and hasRefreshToken turns false; errors with no response, and any other status, keep
            // the grant.
            if (error.getResponse() != null && (error.getResponse().getStatus() == SC_UNAUTHORIZED ||
                    error.getResponse().getStatus() == SC_BAD_REQUEST)) {
                prefGlobal.clearGrant();
            }
            if (callback != null) {
                callback.failure(error);
            }
        }

        @Override
        public void success(OAuthApi.Grant grant, Response response) {
            handleGrant(grant, response);
        }
    }

    public static class CompletionCallback {
        public void complete() { }
        public void error(Exception exception) { }
    }

    /* Prevents multiple concurrent refresh token calls */
    private final ReentrantLock sRefreshTokenLock = new ReentrantLock();

    /**
     * Order matters here: the preference, database and location helpers are created before
     * anything reads them, and the OAuth API is built while the builder still holds the Basic-auth
     * interceptor; only after that are setClientRetry and the main interceptor applied, for the
     * second adapter.
     */
    void ApiSetup(final int apiType, final Context context) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Timber.d(message);
                    }
                });

        prefGlobal = LanravoPreferences.instance(context);
        mPrefs = LanravoUserPreferences.instance(context);
        mData = LanravoDBHelper.getInstance(context);
        locationUtils = new LocationUtils(context);
        DeviceUtils deviceUtils = new DeviceUtils(context);
        if (apiType == 0) {
            LanravoClient.setup(builder, prefGlobal, context);
        } else {
            LanravoClient.setupTransactions(builder, prefGlobal, context);
        }
        // Basic credentials are the game id as user name with an empty password; e.g. game id 42
        // gives "42:", which encodes to "NDI6" and yields the header "Basic NDI6".
        String username = prefGlobal.getGameId() + ":";
        String encoded = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);

        mOAuthIntercepter.setAuthHeader(String.format(BASIC, encoded));
        mOAuthIntercepter.setGameId(prefGlobal.getGameId());
        if (locationUtils != null) {
            mOAuthIntercepter.setLocation(locationUtils.getLocation());
        }
        mOAuthIntercepter.setDeviceId(deviceUtils.getDeviceId());
        mOAuthIntercepter.setFingerPrint(Fingerprint.fingerprint(context));
        mOAuthIntercepter.setMACAddress(deviceUtils.getMACAddress());
        mOAuthIntercepter.setAcceptLanguage(mPrefs.getAcceptLanguage());
        builder.setRequestInterceptor(mOAuthIntercepter);
        mOAuthApi = builder.build().create(OAuthApi.class);

        LanravoClient.setClientRetry(builder, this, prefGlobal);

        builder.setRequestInterceptor(mLanravoInterceptor);

        mRestAdapter = builder.build();
        mLanravoApi = LanravoClient.getApiInstance(mRestAdapter);
        if (apiType == 0) {
            mUserApi = LanravoClient.getUserApiInstance(mRestAdapter);
        } else {
            mPaymentApi = LanravoClient.getPaymentApiInstance(mRestAdapter);
        }

        // The main interceptor gets its game id and location only from refreshHeaders; here it
        // receives just the device, fingerprint, language and MAC values and a back reference to
        // this instance.
        mLanravoInterceptor.setDeviceId(deviceUtils.getDeviceId());
        mLanravoInterceptor.setFingerPrint(Fingerprint.fingerprint(context));
        mLanravoInterceptor.setAcceptLanguage(mPrefs.getAcceptLanguage());
        mLanravoInterceptor.setMACAddress(deviceUtils.getMACAddress());
        mLanravoInterceptor.setApiCommon(this);
    }

    public LanravoApi api() {
        return mLanravoApi;
    }

    /**
     * Does nothing before ApiSetup, because mPrefs is still null then. A logged-in user gets the
     * stored access token applied; otherwise a stored refresh token is exchanged, and the caller
     * blocks until that finishes.
     */
    public void checkAuth() {

        if (mPrefs != null) {
            if (isLoggedIn()) {
                setAuthToken();
            } else if (hasRefreshToken()) {
                refreshToken();
            }
        }
    }

    /**
     * Needs a stored grant; when there is none, the grant read here is null and the dereference
     * throws.
     */
    public String createAuthHeader() {
        return String.format(BEARER, prefGlobal.getGrant().accessToken);
    }

    /**
     * Signs up an anonymous account. A generated temporary password is sent under the Basic
     * header, the returned user and that password are saved, and the new credentials are then
     * logged in with the password grant; a failed sign-up goes straight to the caller's failure.
     */
    public void createUserAndLogIn(final LanravoCallback callback, final FragmentActivity activity) {
        setBasicAuthToken();
        final UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.password = RandomHelper.generateTempPassword();
        oauth().createUser(patch, new LanravoCallback<User>(activity) {
            public void onUserCreated(User user) {
                mPrefs.updateUser(user);
                mPrefs.setGeneratedPassword(patch.password);
                login(user.getUsername(), patch.password, callback);
            }

            @Override
            public void failure(final LanravoError lanravoError) {
                callback.failure(lanravoError);
            }

            @Override
            public void success(User user) {
                onUserCreated(user);
            }
        });
    }

    public void deleteMatch(String matchId) {
        mData.deleteMatch(matchId);
    }

    public boolean didReceiveLocationUpdate() {
        return didReceiveLocationUpdates;
    }

    String getAuthHeader() {
        return mLanravoInterceptor.getAuthHeader();
    }

    String getLocation() {
        return locationUtils != null ? locationUtils.getLocation() : "";
    }

    /**
     * True only when a grant is stored and it has a refresh token; GrantCallback.failure clears
     * the grant on 400 or 401, which turns this false.
     */
    public boolean hasRefreshToken() {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        return grant != null && grant.refreshToken != null;
    }

    protected void initPref() {
        mPrefs.initLanravoPref();
    }

    public boolean isLoggedIn() {
        return mPrefs.isLoggedIn();
    }

    /**
     * Exchanges user name and password for a grant with scope "sdk"; GrantCallback stores the
     * grant and sets the Bearer header before the callback sees success.
     */
    public void login(final String username, final String password,
                      final LanravoCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        params.put("scope", "sdk");
        oauth().token(params, new GrantCallback(this, callback));
    }

    public OAuthApi oauth() {
        return mOAuthApi;
    }

    public PaymentApi payment() {
        return mPaymentApi;
    }

    /**
     * Game id and location can change after setup, so this method and refreshOAuthHeaders copy
     * their current values into the interceptors; location is skipped when there is no
     * LocationUtils.
     */
    void refreshHeaders() {
        mLanravoInterceptor.setGameId(prefGlobal.getGameId());
        if (locationUtils != null) {
            mLanravoInterceptor.setLocation(locationUtils.getLocation());
        }
    }

    void refreshOAuthHeaders() {
        mOAuthIntercepter.setGameId(prefGlobal.getGameId());
        if (locationUtils != null) {
            mOAuthIntercepter.setLocation(locationUtils.getLocation());
        }
    }

    /**
     * Blocks until a refresh has finished. The thread that wins tryLock runs the synchronous token
     * call on a new thread and joins it. A thread that finds the lock held waits in lock() for
     * that refresh and then releases at once, so concurrent callers share one token exchange
     * instead of each sending the same refresh token.
     */
    public void refreshToken() {
        if (sRefreshTokenLock.tryLock()) {
            final OAuthApi.Grant grant = prefGlobal.getGrant();
            // With no stored grant the lock is released at once, so later callers waiting in
            // lock() do not block on it.
            if (grant != null) {
                final Map<String, String> params = new HashMap<>();
                params.put("grant_type", "refresh_token");
                params.put("refresh_token", grant.refreshToken);
                params.put("scope", "sdk");
                final ApiCommon apiCommon = this;
                Thread refreshTokenThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                            try
                            {
                                OAuthApi.Grant grantSync = oauth().token(params);
                                new GrantCallback(apiCommon).handleGrant(grantSync, null);
                            } catch (Exception e) {
                                // Only a RetrofitError reaches GrantCallback.failure, where a 400
                                // or 401 clears the grant; other exceptions are dropped and the
                                // stored grant stays.
                                if (e instanceof RetrofitError) {
                                    RetrofitError re = (RetrofitError)e;
                                    new GrantCallback(apiCommon).failure(re);
                                }
                            }
                        }
                    });

                refreshTokenThread.start();

                try {
                    refreshTokenThread.join();
                } catch (InterruptedException e) {
                    Timber.e("Could not refresh token", e);
                } finally {
                    // Released even when the join is interrupted, so callers waiting in lock() are
                    // not left stuck.
                    sRefreshTokenLock.unlock();
                }
            } else {
                sRefreshTokenLock.unlock();
            }
        } else {
            sRefreshTokenLock.lock();
            sRefreshTokenLock.unlock();
        }
    }

    /**
     * Requires ApiSetup to have created locationUtils.
     */
    public void restartLocationUpdates() {
        locationUtils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                setDidReceiveLocationUpdate(true);
            }
        });
    }

    void setAuthToken() {
        mLanravoInterceptor.setAuthHeader(createAuthHeader());
    }

    /**
     * Rebuilds the Basic header from the current game id, which may have changed since ApiSetup.
     */
    void setBasicAuthToken() {
        String username = prefGlobal.getGameId() + ":";
        String encoded = Base64.encodeToString(
                username.getBytes(),
                Base64.NO_WRAP
        );
        mOAuthIntercepter.setAuthHeader(String.format(BASIC, encoded));
    }

    public void setDidReceiveLocationUpdate(boolean didReceiveLocationUpdate) {
        this.didReceiveLocationUpdates = didReceiveLocationUpdate;
    }

    /**
     * Needs mRestAdapter, which exists only after ApiSetup; the level applies to the main adapter,
     * not the OAuth one.
     */
    public void setLogLevel(RestAdapter.LogLevel logLevel) {
        mRestAdapter.setLogLevel(logLevel);
    }

    public void updateUserMatches() {
        updateUserMatches(null);
    }

    /**
     * With no stored user nothing is requested and the callback is never called.
     */
    public void updateUserMatches(Context context, FragmentManager fragmentManager, final CompletionCallback callback) {
        final User user = mPrefs.getUser();
        if (user != null) {
            user().getMatches(user.getId(), new LanravoCallback<Match[]>(context, fragmentManager,
                    false, true) {
                public void onMatchesLoaded(Match[] matches) {
                    // Arrays.asList is a view of the array, so the reverse also reverses matches
                    // itself; both the match upsert and the player loop below see the reversed
                    // order.
                    List<Match> matchList = Arrays.asList(matches);
                    Collections.reverse(matchList);
                    mData.bulkUpsert(matchList.toArray());

                    List<Player> players = new ArrayList<Player>();
                    for (Match match : matches) {
                        // Each player gets a back reference to its match before all players are
                        // upserted in one batch.
                        for (Player player : match.getPlayers()) {
                            player.setMatch(match);
                        }
                        players.addAll(match.getPlayers());
                    }
                    mData.bulkUpsert(players.toArray(new Player[0]));
                    // The completion callback runs before MatchesLoadedEvent is posted; on
                    // failure, error is called and no event is posted.
                    if (callback != null) {
                        callback.complete();
                    }
                    SingletonBus.INSTANCE.post(new MatchesLoadedEvent());
                }

                @Override
                public void failure(LanravoError e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.error(e);
                    }
                }

                @Override
                public void success(Match[] matches) {
                    onMatchesLoaded(matches);
                }
            });
        }
    }

    public void updateUserMatches(CompletionCallback callback) {
        updateUserMatches(null, null, callback);
    }

    public UserApi user() {
        return mUserApi;
    }
}
