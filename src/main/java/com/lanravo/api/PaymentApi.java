package com.lanravo.api;

import com.lanravo.model.PurchaseEntries;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Transaction;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Payment calls on the payment host (see LanravoPreferences.getLanravoPaymentUrl), sent with the
 * user's Bearer token.
 */
public interface PaymentApi
{
    /**
     * requestId is the client's id for this transaction; a retry with the same id gets the first
     * result back instead of a second charge.
     */
    @POST("/v1/users/{uid}/transactions")
    void createNewTransaction(@Path("uid") String userId, @Header(UserApi.REQUEST_ID) String requestId,
                              @Body Transaction transaction, Callback<Transaction[]> cb);

    /**
     * Carries no request id header, unlike createNewTransaction.
     */
    @POST("/v1/users/{uid}/ticket_purchases")
    void purchaseTickets(@Path("uid") String userId, @Body PurchaseEntries entries,
                         Callback<PurchaseEntriesResponse> cb);
}
