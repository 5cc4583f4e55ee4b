package com.lanravo.api;

import android.content.Context;

import com.lanravo.model.Device;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Shoutout;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.model.Tournament;
import com.lanravo.model.Transaction;
import com.lanravo.model.TransactionCategory;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.UserProfile;
import com.lanravo.push.PushToken;

import java.math.BigDecimal;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * User API calls on the game host, sent with the user's Bearer token. uid is the user id.
 * A request id sent in X-Lanravo-Request-Id makes a call safe to retry: the server answers a
 * repeated id with the first result instead of acting again.
 */
public interface UserApi
{
    /**
     * Shared with PaymentApi. The server matches retries by this value, so a retry must reuse the
     * first attempt's id; a new id makes the server act again.
     */
    String REQUEST_ID = "X-Lanravo-Request-Id";

    /**
     * A change to the account. Only the fields that are set are sent; a new password needs the
     * old one.
     */
    public static class UserPatch {
        public String password;
        public String old_password;
        public String username;
        public String email;
    }

    /**
     * Empty body for POST calls that carry no data.
     */
    public static class DummyRequest {
    }

    /**
     * The running score of a match in progress.
     */
    public static class HeartbeatScore {
        /**
         * BigDecimal keeps the score exact, without binary floating point rounding.
         */
        public BigDecimal score;
        public String reportedAt;
    }

    /**
     * The end of a player's turn: state FINISHED with a score, or ABORTED without one.
     */
    public static class MatchPatch {
        public String state;
        public BigDecimal score;
    }

    /**
     * Joins a tournament; the device snapshot goes with every entry.
     */
    public static class JoinMatch {
        public String tournamentId;
        public Device device;

        /**
         * Both arguments must be non-null. The device is read once, here, not when the request is
         * sent.
         */
        public JoinMatch(Context context, Tournament tournament) {
            tournamentId = tournament.getId();
            device = Device.getDevice(context);
        }
    }

    /**
     * Challenges the other players of a completed match to a new match of the same tournament.
     */
    public static class Rematch {
        public String tournamentId;
        public String matchId;
        public Device device;

        /**
         * The match is the completed one being replayed; its tournament is sent as well, and
         * neither may be null.
         */
        public Rematch(Context context, Tournament tournament, Match match) {
            tournamentId = tournament.getId();
            matchId = match.getId();
            device = Device.getDevice(context);
        }
    }

    /**
     * Accepts a rematch challenge; the match id is in the path.
     */
    public static class AcceptRematch {
        public Device device;

        /**
         * Sends the same device snapshot a join sends.
         */
        public AcceptRematch(Context context) {
            device = Device.getDevice(context);
        }
    }

    /**
     * Resolves the user from the Bearer token; no uid is needed.
     */
    @GET("/v1/users/me")
    void getUser(Callback<User> cb);

    /**
     * Any user by id, not only the signed-in one.
     */
    @GET("/v1/users/{uid}")
    void getUser(@Path("uid") String uid, Callback<User> cb);

    @PATCH("/v1/users/{uid}")
    void updateUser(@Path("uid") String uid, @Body UserPatch patch, Callback<User> cb);

    /**
     * Uploads the file as the multipart part named "image".
     */
    @Multipart
    @POST("/v1/users/{uid}/avatar")
    void setAvatar(@Path("uid") String uid, @Part("image") TypedFile image, Callback<User> cb);

    /**
     * The empty DummyRequest gives this POST a body.
     */
    @POST("/v1/users/{uid}/checkins")
    void userCheckin(@Path("uid") String uid, @Body DummyRequest body, Callback<Response> cb);

    @POST("/v1/users/{uid}/email_verifications")
    void sendEmailVerification(@Path("uid") String uid, @Body DummyRequest body, Callback<Response> cb);

    @GET("/v1/users/{uid}/profile")
    void getUserProfile(@Path("uid") String uid, Callback<UserProfile> cb);

    @GET("/v1/users/{uid}/personal_info")
    void getUserPersonalInfo(@Path("uid") String uid, Callback<UserPersonalInfo> cb);

    @PUT("/v1/users/{uid}/personal_info")
    void updateUserPersonalInfo(@Path("uid") String uid, @Body UserPersonalInfo info, Callback<UserPersonalInfo> cb);

    @GET("/v1/users/{uid}/matches")
    void getMatches(@Path("uid") String uid, Callback<Match[]> cb);

    /**
     * The whole match; the overload below pages its players.
     */
    @GET("/v1/users/{uid}/matches/{match_id}")
    void getMatch(@Path("uid") String uid, @Path("match_id") String matchId, Callback<Match> cb);

    /**
     * Pages the match's players by player id, like LanravoApi.getLeaderboard. around_me asks for
     * the page that holds the user's own player. Null query values are left out.
     */
    @GET("/v1/users/{uid}/matches/{match_id}")
    void getMatch(@Header("Content-Type") String contentType,
                  @Path("uid") String uid,
                  @Path("match_id") String matchId,
                  @Query("limit") Integer limit,
                  @Query("starting_after") String startingAfter,
                  @Query("ending_before") String endingBefore,
                  @Query("around_me") Boolean aroundMe,
                  Callback<Match> cb);

    /**
     * Reports the end of the player's turn. action is the request id of this submission.
     */
    @PATCH("/v1/users/{uid}/matches/{match_id}/players/{player_id}")
    void updateScore(@Path("uid") String uid, @Path("match_id") String matchId,
                     @Path("player_id") String playerId, @Header(REQUEST_ID) String action,
                     @Body MatchPatch patch, Callback<Match> cb);

    /**
     * Sent while the match is in progress. It carries no request id, so each call posts a new
     * heartbeat.
     */
    @POST("/v1/users/{uid}/matches/{match_id}/players/{player_id}/heartbeats")
    void createHeartbeatScore(@Path("uid") String uid, @Path("match_id") String matchId,
                              @Path("player_id") String playerId, @Body HeartbeatScore score,
                              Callback<Heartbeat> cb);

    /**
     * requestId makes a retried join return the match already joined instead of entering the
     * tournament again.
     */
    @POST("/v1/users/{uid}/matches")
    void joinMatch(@Path("uid") String uid, @Header(REQUEST_ID) String requestId,
                   @Body JoinMatch joinMatch, Callback<Match> cb);

    @POST("/v1/users/{uid}/rematches")
    void createRematch(@Path("uid") String uid, @Body Rematch rematch, Callback<Match> cb);

    /**
     * Accepts a rematch challenge by the match id in the path.
     */
    @POST("/v1/users/{uid}/matches/{match_id}/accept")
    void acceptMatch(@Path("uid") String uid, @Path("match_id") String matchId,
                     @Body AcceptRematch acceptRematch, Callback<Match> cb);

    /**
     * Declines a rematch challenge.
     */
    @DELETE("/v1/users/{uid}/matches/{match_id}")
    void declineMatch(@Path("uid") String uid, @Path("match_id") String matchId, Callback<Response> cb);

    @GET("/v1/users/{uid}/trophies")
    void getTrophies(@Path("uid") String uid, Callback<Trophy[]> cb);

    /**
     * The trophy goes in the body of the PATCH; the server's copy comes back.
     */
    @PATCH("/v1/users/{uid}/trophies/{trophy_id}")
    void claimTrophy(@Path("uid") String uid, @Path("trophy_id") String trophyId, @Body Trophy trophy, Callback<Trophy> cb);

    @GET("/v1/users/{uid}/friend_invitation")
    void getFriendInvitation(@Path("uid") String uid, Callback<FriendInvitation> cb);

    @GET("/v1/users/{uid}/shoutouts")
    void getShoutouts(@Path("uid") String uid, Callback<Shoutout[]> cb);

    /**
     * Sends the changed shoutout and gets the server's copy back.
     */
    @PATCH("/v1/users/{uid}/shoutouts/{shoutout_id}")
    void updateUserShoutout(@Path("uid") String uid, @Path("shoutout_id") String shoutoutId,
                            @Body Shoutout shoutout, Callback<Shoutout> cb);

    /**
     * Buys the shoutout; carries no request id.
     */
    @POST("/v1/users/{uid}/shoutouts/{shoutout_id}/purchase")
    void purchaseShoutout(@Path("uid") String uid, @Path("shoutout_id") String shoutoutId,
                          @Body Shoutout shoutout, Callback<Shoutout> cb);

    /**
     * Newest first. offset is the id of the last row already shown ("0" for the first page); type
     * is a TransactionCategory type.
     */
    @GET("/v1/users/{uid}/transactions")
    void getTransactions(@Path("uid") String uid, @Query("limit") int limit,
                         @Query("offset") String offset, @Query("type") String type,
                         Callback<Transaction[]> cb);

    /**
     * Answers with a list, not an array like the other lists here.
     */
    @GET("/v1/transaction_categories")
    void getTransactionCategories(Callback<ArrayList<TransactionCategory>> cb);

    @GET("/v1/users/{uid}/support_tickets")
    void getSupportTickets(@Path("uid") String uid, Callback<SupportTicket[]> cb);

    @GET("/v1/users/{uid}/support_tickets/{ticket_id}/comments")
    void getSupportTicketComments(@Path("uid") String uid, @Path("ticket_id") String ticketId,
                                  Callback<SupportTicket[]> cb);

    @POST("/v1/users/{uid}/support_tickets/{ticket_id}/comments")
    void addSupportTicketComment(@Path("uid") String uid, @Path("ticket_id") String ticketId,
                                 @Body SupportTicketComment comment, Callback<SupportTicket> cb);

    /**
     * Creates a ticket; the server's copy, with its id, comes back.
     */
    @POST("/v1/users/{uid}/support_tickets")
    void sendSupportTicket(@Path("uid") String uid, @Body SupportTicket ticket, Callback<SupportTicket> cb);

    /**
     * Synchronous: called from a worker thread.
     */
    @POST("/v1/users/{uid}/push_tokens")
    PushToken registerPushToken(@Path("uid") String uid, @Body PushToken token);

    /**
     * pushId is the server id of a registered token, not the token itself.
     */
    @DELETE("/v1/users/{uid}/push_tokens/{push_id}")
    void deletePushToken(@Path("uid") String uid, @Path("push_id") String pushId, Callback<Response> cb);
}
