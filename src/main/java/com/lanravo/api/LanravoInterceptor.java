/*
 * Stamps the same identity headers onto outgoing HTTP calls by two routes: as a Retrofit
 * RequestInterceptor, and as an OkHttp interceptor handed out by Creator, which also retries calls
 * to .gameservice.example hosts. Device, game, location and language values live in static fields,
 * so whichever instance a setter is called on, every instance uses the latest value. Only the auth
 * header is held per instance, behind synchronized accessors. Each request reads these fields when
 * it is sent, so the setters must run before requests are made.
 */
package com.lanravo.api;

import android.os.Build;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import timber.log.Timber;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import retrofit.RequestInterceptor;

/**
 * Adds the Lanravo headers to requests, both as an OkHttp interceptor and as a Retrofit request interceptor.
 */
public class LanravoInterceptor implements Interceptor, RequestInterceptor
{

    /**
     * Used only to refresh the token after a 401, so it must be set before such a response can
     * arrive.
     */
    private static ApiCommon apiCommon;

    private static String serverURL;

    private static String MACAddress;

    private static String location;

    private static String gameId;

    private static String fingerPrint;

    private static String deviceId;

    private static String acceptLanguage;

    /**
     * Held per instance, unlike the fields above, so a new instance has no auth header until
     * setAuthHeader is called on it.
     */
    private String mAuth;

    public synchronized String getAuthHeader()
    {
        return mAuth;
    }

    public static class Creator implements NetworkInterceptorCreator
    {

        /**
         * Created on the first create() call and returned on every later call, so all callers of
         * create() share one interceptor and its auth header.
         */
        private static LanravoInterceptor sLanravoInterceptor;

        @Override
        public Interceptor create()
        {
            if (sLanravoInterceptor == null) {
                sLanravoInterceptor = new LanravoInterceptor();
            }

            return sLanravoInterceptor;
        }
    }

    public LanravoInterceptor()
    {

    }

    public void setApiCommon(ApiCommon api)
    {
        apiCommon = api;
    }

    public void setMACAddress(String macAddress)
    {
        MACAddress = macAddress;
    }

    public void setGameId(String id)
    {
        gameId = id;
    }

    public void setServerURL(String url)
    {
        serverURL = url;
    }

    public void setLocation(String loc)
    {
        location = loc;
    }

    public void setFingerPrint(String aFingerPrint)
    {
        fingerPrint = aFingerPrint;
    }

    public void setDeviceId(String aDeviceId)
    {
        deviceId = aDeviceId;
    }

    public void setAcceptLanguage(String aLanguage)
    {
        acceptLanguage = aLanguage;
    }

    public synchronized void setAuthHeader(String header)
    {
        mAuth = header;
    }


    /**
     * Add Lanravo headers to the request.
     *
     * @param originalRequest the original request with no lanravo headers
     * @return the original request promoted to a lanravo request
     */
    private Request addLanravoHeaders(Request originalRequest)
    {
        // header() replaces any existing value instead of adding a second one. Unlike the Retrofit
        // path, this does not add X-Lanravo-Location.
        return originalRequest.newBuilder()
                .header("Authorization", mAuth)
                .header("X-Lanravo-Fingerprint", fingerPrint)
                .header("X-Lanravo-Sdk-Version", "3.0.4.12")
                .header("X-Lanravo-Device-Id", deviceId)
                .header("X-Lanravo-Platform", "Android")
                .header("X-Lanravo-OS-Version", Build.VERSION.RELEASE)
                .header("X-Lanravo-Device", Build.MODEL)
                .header("X-Lanravo-Game", gameId)
                .header("Accept-Language", acceptLanguage)
                .build();
    }

    /**
     * On the Retrofit path, addHeader appends, and X-Lanravo-Location is sent only when a
     * non-empty location has been set.
     */
    @Override
    public void intercept(RequestFacade requestFacade)
    {
        requestFacade.addHeader("Authorization", mAuth);
        if (location != null && !"".equals(location))
            requestFacade.addHeader("X-Lanravo-Location", location);
        requestFacade.addHeader("X-Lanravo-Fingerprint", fingerPrint);
        requestFacade.addHeader("X-Lanravo-Sdk-Version", "3.0.4.12");
        requestFacade.addHeader("X-Lanravo-Device-Id", deviceId);
        requestFacade.addHeader("X-Lanravo-Platform", "Android");
        requestFacade.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
        requestFacade.addHeader("X-Lanravo-Device", Build.MODEL);
        requestFacade.addHeader("X-Lanravo-Game", gameId);
        requestFacade.addHeader("Accept-Language", acceptLanguage);
    }

    @Override
    public Response intercept(Chain chain)
    {

        // Allows up to five attempts, with 15 seconds between them after an exception. For
        // example, three exceptions in a row mean two waits, 30 seconds in total, before the third
        // attempt.
        int maxRetries = 5;
        int retries = 1;
        int sleepTime = 15000;

        Response response = null;
        Request originalRequest = chain.request();

        // Requests to other hosts pass through without the Lanravo headers
        if (!originalRequest.url().host().endsWith(".gameservice.example")) {
            try {
                response = chain.proceed(originalRequest);

                Timber.d("REQUEST %s", originalRequest.url().toString());
                Timber.d("RESPONSE %d", response.code());
            } catch (IOException e) {
                //Leave response null
            }

            // A failed pass-through yields a synthetic response with code 0 rather than an
            // exception, so callers must check the code.
            return response != null ? response : new Response.Builder()
                    .code(0)
                    .protocol(Protocol.HTTP_1_1)
                    .message("LanravoInterceptor Failure")
                    .request(originalRequest)
                    .build();
        }

        while (retries <= maxRetries) {

            try {
                // Headers are rebuilt on every attempt, so a token replaced after a 401 is used on
                // the next attempt.
                Request request = addLanravoHeaders(originalRequest);
                // Captured before sending, so that a 401 can tell whether the header was already
                // replaced while this request was in flight.
                String oldHeader = getAuthHeader();
                response = chain.proceed(request);

                Timber.d("REQUEST %s", originalRequest.url().toString());
                Timber.d("RESPONSE %d", response.code());

                if (response.code() == 200) {
                    Timber.d("RESPONSE BODY content length: %d", response.body().contentLength());
                    // Success - Current Access Token is OK
                    break;
                } else if (response.code() == 401) {
                    // Unauthorized - Access Token expired or not valid
                    if (oldHeader.equals(getAuthHeader())) {
                        // Refreshing only when the header is unchanged stops concurrent 401s from
                        // each refreshing the token.
                        apiCommon.refreshToken();
                    }
                    // Retry right away, but still count the attempt
                    retries++;
                    // Earlier 401s are closed and retried at once, without the 15 second wait. On
                    // the fifth attempt retries becomes 6, so the 401 stays open and is returned
                    // to the caller.
                    if (retries <= maxRetries) {
                        response.close();
                        response = null;
                    }
                    continue;
                } else if (response.code() == 403) {
                    // Make a new attempt with the original request
                    response.close();
                    response = null;
                    // The result of this extra call is returned directly, outside the retry loop
                    // and without the added headers.
                    return chain.proceed(originalRequest);
                }
                // Any other status, such as 404 or 500, ends the loop and is returned unchanged.
                break;

            } catch (Exception e) {
                Timber.e("Request failed", e);
            }

            // Reached only after an exception, since every response path above breaks, continues
            // or returns.
            retries++;

            if (retries <= maxRetries) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Timber.e("Interrupted Exception", e);
                }
            }
        }

        // If every attempt threw, the caller gets the synthetic code 0 response instead of an
        // exception.
        return response != null ? response : new Response.Builder()
                .code(0)
                .protocol(Protocol.HTTP_1_1)
                .message("LanravoInterceptor Failure")
                .request(originalRequest)
                .build();
    }

}
