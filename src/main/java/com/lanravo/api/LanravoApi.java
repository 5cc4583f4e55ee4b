/*
 * Declares the game, leaderboard, ad and promo calls as Retrofit 1 methods.
 * LanravoClient.getApiInstance turns this interface into a working object through
 * RestAdapter.create, and each path here is resolved against the endpoint that LanravoClient.setup
 * puts on the builder. Every method returns void and hands its parsed result or error to the
 * Callback argument, so calls run asynchronously and a LanravoCallback can take the result.
 */
package com.lanravo.api;

import com.lanravo.model.EventSubscription;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Store;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.TicketzTierStatus;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Lanravo API calls.
 */
public interface LanravoApi
{
    /**
     * Subscribing posts the body string as given, while unsubscribing uses the same path with
     * DELETE and sends no body.
     */
    @POST("/v1/tournaments/{id}/notification_subscriptions")
    void subscribeToEvent(@Path("id") String tournamentId, @Body String subscription, Callback<EventSubscription> cb);

    @DELETE("/v1/tournaments/{id}/notification_subscriptions")
    void unsubscribeToEvent(@Path("id") String eventId, Callback<EventSubscription> cb);

    @GET("/v1/tournaments/{id}")
    void getTournament(@Path("id") String id, Callback<Tournament> cb);

    /**
     * The Content-Type value is supplied by each caller rather than fixed here, the code travels
     * in the match_code query parameter, and the reply is parsed as an array of tournaments.
     */
    @GET("/v1/tournaments")
    void getTournamentsByCode(@Header("Content-Type") String contentType, @Query("match_code") String tournamentCode, Callback<Tournament[]> cb);

    @GET("/v1/tournament_categories")
    void getTournamentCategories(Callback<TournamentCategory[]> cb);

    @GET("/v1/store")
    void getStore(Callback<Store> cb);

    @GET("/v1/leaderboards")
    void getLeaderboards(Callback<Leaderboard[]> cb);

    /**
     * Retrofit leaves out a query parameter whose argument is null, so callers can pass null for
     * any of limit, starting_after, ending_before or sort to send only the ones they need.
     */
    @GET("/v1/leaderboards/{id}/players")
    void getLeaderboard(@Path("id") String leaderboardId,
                        @Query("limit") Integer limit,
                        @Query("starting_after") String startingAfter,
                        @Query("ending_before") String endingBefore,
                        @Query("sort") String sort,
                        Callback<Leaderboard.Player[]> cb);

    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> cb);

    @GET("/v1/settings/replay")
    void getReplaySettings(Callback<ReplaySettings> cb);

    @GET("/v1/support")
    void getSupportTicketSubjects(Callback<SupportInfo> cb);

    @GET("/v1/ads/mopub")
    void getMoPubUnits(Callback<MoPubAdUnits[]> callback);

    /**
     * Uses the same path as getMoPubUnits; only the added match query parameter differs.
     */
    @GET("/v1/ads/mopub")
    void getMoPubUnitsMatch(@Query("match") String name, Callback<MoPubAdUnits[]> callback);

    @GET("/v1/ticketz")
    void getTicketzTierStatus(Callback<TicketzTierStatus> callback);

    @GET("/v1/ticketz_prizes")
    void getTicketzPrizes(Callback<TicketzPrize[]> callback);

    /**
     * Validation reads the code with GET, while claimPromoCode sends a PromoCode body with PATCH
     * to the same path.
     */
    @GET("/v1/promos/{code}")
    void validatePromoCode(@Path("code") CharSequence code, Callback<PromoCode> callback);

    @PATCH("/v1/promos/{code}")
    void claimPromoCode(@Path("code") String code, @Body PromoCode promoCode, Callback<PromoCode> callback);
}
