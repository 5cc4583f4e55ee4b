package com.lanravo.api;

import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LocationUtils;
import timber.log.Timber;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retries API requests, refreshing the access token on authorization failures
 * and the location header on stale location errors.
 */
public class LanravoRetryInterceptor implements Interceptor
{
    private ApiCommon api;

    /**
     * Further attempts happen only after exceptions, with 15 s between them, so up to 30 s of
     * waiting.
     */
    private static final int MAX_ATTEMPTS = 3;

    // Prevent multiple concurrent location updates.
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    private String mLocation;

    public LanravoRetryInterceptor(ApiCommon api)
    {
        this.api = api;
    }

    /**
     * Lookout for 403s that are NOT permission denied.
     *
     * @param response the response to check
     * @return true if we want to retry the call because authorization failed
     */
    private boolean isOAuth403(Response response)
    {
        if (response.code() == 403) {
            com.lanravo.model.Error err = com.lanravo.model.Error.fromResponse(response);
            // A 403 with no readable error body also counts as an auth failure.
            return err == null || !"PERMISSION_DENIED".equals(err.name);
        }
        return false;
    }

    private boolean isStaleLocationResponse(Response response)
    {
        if (response.code() == 409) {
            com.lanravo.model.Error err = com.lanravo.model.Error.fromResponse(response);
            return err != null && ("JOIN_STALE_LOCATION".equals(err.name) || "JOIN_NO_LOCATION".equals(err.name));
        }
        return false;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        Response response = null;
        Exception lastError = null;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                //  Log the attempt
                Timber.d("Attempt %d", i);

                 /*
                  *  Do the request, then handle auth failures, permission-denied 403s and stale
                  *  locations with one follow-up request. Only exceptions lead to another attempt.
                  */
                response = chain.proceed(request);

                // Refreshes the token and resends once with the new header. If createAuthHeader
                // returns null, the original 401 or 403 response is kept.
                if (response.code() == 401 || isOAuth403(response)) {
                    api.refreshToken();
                    String authHeader = api.createAuthHeader();
                    if (authHeader != null) {
                        // Create new request if auth header exists.
                        request = request.newBuilder()
                                .header("Authorization", authHeader)
                                .build();
                        response.close();
                        response = chain.proceed(request);
                    }
                } else if (response.code() == 403) {
                    // Retry once on a permission-denied 403.
                    response.close();
                    response = chain.proceed(request);
                } else if (isStaleLocationResponse(response)) {
                    Timber.i("Received Stale Location Error");
                    LocationUtils locationUtils = new LocationUtils(HomeActivity.getHomeActivity());
                    // Start a location update if none is running.
                    if (sLocationSemaphore.tryAcquire()) {
                        locationUtils.startLocationUpdates(new Runnable() {
                            @Override
                            public void run() {
                                sLocationSemaphore.release();
                            }
                        });
                    }
                    // Always wait for new location.
                    sLocationSemaphore.acquireUninterruptibly();
                    // The blocking acquire above waits for that release. Releasing again right
                    // away lets every other waiting thread read the location and go on.
                    mLocation = locationUtils.getLocation();
                    sLocationSemaphore.release();
                    request = request.newBuilder()
                            .header("X-Lanravo-Location", mLocation)
                            .build();
                    Timber.i("Retry Location Header: %s", request.header("X-Lanravo-Location"));

                    // Runs before the resend.
                    api.refreshHeaders();
                    response.close();
                    response = chain.proceed(request);
                }
                // Any response, even an error code, ends the loop; only exceptions lead to another
                // attempt.
                break;
            } catch (Exception ex) {
                Timber.e("Request failed", ex);
                lastError = ex;
                response = null;
            }

            if (i < MAX_ATTEMPTS) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException ex) {
                    Timber.e("Interrupted Exception", ex);
                }
            }
        }

        // If every attempt threw, the last error is rethrown.
        if (response == null) {
            throw lastError instanceof IOException ? (IOException) lastError : new IOException(lastError);
        }
        return response;
    }
}
