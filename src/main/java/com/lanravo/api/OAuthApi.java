package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * OAuth calls, sent with Basic auth "<gameId>:" (see ApiCommon). The token form carries
 * grant_type (password or refresh_token) and scope "sdk".
 */
public interface OAuthApi
{
    /**
     * The grant ApiCommon stores and sends as the Bearer token.
     */
    public static class Grant {
        /**
         * Sent as the Bearer token on user and payment calls.
         */
        public String accessToken;
        /**
         * Sent back with grant_type refresh_token to get a new grant once the access token
         * expires.
         */
        public String refreshToken;
    }

    /**
     * Form encoded: each map entry becomes one form field of the body.
     */
    @FormUrlEncoded
    @POST("/v1/oauth/token")
    void token(@FieldMap Map<String, String> fields, Callback<Grant> cb);

    /**
     * Synchronous form of token, used by the refresh on a worker thread.
     */
    @FormUrlEncoded
    @POST("/v1/oauth/token")
    Grant token(@FieldMap Map<String, String> fields);

    /**
     * Sends the patch as the body; only the set fields go out.
     */
    @POST("/v1/users")
    void createUser(@Body UserApi.UserPatch body, Callback<User> cb);

    /**
     * Sends a new password to the account's e-mail address (the e-mail field of the patch).
     */
    @POST("/v1/password_resets")
    void resetPassword(@Body UserApi.UserPatch body, Callback<Response> cb);
}
