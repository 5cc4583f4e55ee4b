/*
 * Static helpers that configure a Retrofit RestAdapter.Builder and turn a built RestAdapter into
 * the three API interfaces. setClientRetry installs an OkHttp client with LanravoRetryInterceptor,
 * optional certificate pinning and fixed timeouts. setup and setupTransactions point the builder
 * at the game or the payment URL from LanravoPreferences. All of these act on the builder, so they
 * must run before it is built and the adapter is passed to the get methods.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.util.LanravoPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import com.jakewharton.retrofit.Ok3Client;

import retrofit.RestAdapter;

public class LanravoClient
{
    private LanravoClient()
    {
        // Throwing here makes even reflective construction fail, so the class can be used only
        // through its static methods.
        throw new RuntimeException("LanravoClient should only be used statically");
    }

    public static LanravoApi getApiInstance(RestAdapter restAdapter)
    {
        return restAdapter.create(LanravoApi.class);
    }

    public static PaymentApi getPaymentApiInstance(RestAdapter restAdapter)
    {
        return restAdapter.create(PaymentApi.class);
    }

    public static UserApi getUserApiInstance(RestAdapter restAdapter)
    {
        return restAdapter.create(UserApi.class);
    }

    public static void setClientRetry(RestAdapter.Builder builder, ApiCommon api, LanravoPreferences sp) {

        final OkHttpClient.Builder ohClientBuilder = new OkHttpClient.Builder();

        // Added as an application interceptor, so it sees each call once, and the extra
        // chain.proceed calls it makes for retries pass through the rest of the client.
        ohClientBuilder.interceptors().add(new LanravoRetryInterceptor(api));

        /*
         *  Add our pinned certificate to the HTTP Client.  If we're in a custom environment we don't get a pinned cert!
         */
        if (!sp.isCustomEnvironment()) {
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("*.gameservice.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.ts.gameservice.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.ts.staging.gameservice.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.staging.gameservice.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .build();

            ohClientBuilder.certificatePinner(certificatePinner);
        }

        // The same 30 second limit is applied separately to connect, read and write.
        long timeout = 30L;
        ohClientBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        final OkHttpClient client = ohClientBuilder.build();

        Ok3Client ok3 = new Ok3Client(client);

        builder.setClient(ok3);
    }

    public static void setup(RestAdapter.Builder builder, LanravoPreferences sp, Context context) {
        builder.setEndpoint(sp.getLanravoGameUrl());
    }

    public static void setupTransactions(RestAdapter.Builder builder, LanravoPreferences sp, Context context) {
        builder.setEndpoint(sp.getLanravoPaymentUrl());
    }
}
