/*
 * Wraps the stock React Native main package, passing its JS modules and view managers through
 * unchanged but swapping its networking module for one that uses a certificate-pinned OkHttp
 * client. createNativeModules builds the stock list and finds the entry named RCTNetworking. It
 * registers the custom client with OkHttpClientProvider and only then creates the replacement
 * NetworkingModule in the same slot.
 */
package com.lanravo.util;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.api.LanravoInterceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class LanravoMainReactPackage implements ReactPackage {

    private MainReactPackage mMainReactPackage = new MainReactPackage();

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return mMainReactPackage.createJSModules();
    }

    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // The stock list is edited in place with set, so it must be mutable; every other module
        // keeps its position.
        final List<NativeModule> modules = mMainReactPackage.createNativeModules(reactContext);
        for (int i = 0; i < modules.size(); i++) {
            final NativeModule module = modules.get(i);
            // Only the first module named RCTNetworking is replaced; if none is found the stock
            // list is returned unchanged.
            if (module.getName().equals("RCTNetworking")) {
                // A host pattern can carry several pins; OkHttp accepts a connection when any pin
                // for the matching pattern appears in the server's certificate chain.
                final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add("*.ts.qa.platform.example", "sha1/5WW3CVnzoqPyUVJvCwG2FDMeyVY=")
                        .add("*.ts.qa.platform.example", "sha1/kX5KDRRDLew7r/fGwdIcmfyE5X8=")
                        .add("*.ts.qa.platform.example", "sha1/rrK4/kR5x6+s6f+HesY0oy12tc8=")
                        .add("*.ts.qa.platform.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                        .add("*.ts.qa.platform.example", "sha256/HnuS3KH4cv7KyV+Vba5v9uIeLr59JBKpcBbBTSRJLgY=")
                        .add("payment.qa.platform.example", "sha1/rrK4/kR5x6+s6f+HesY0oy12tc8=")
                        .add("payment.qa.platform.example", "sha1/5WW3CVnzoqPyUVJvCwG2FDMeyVY=")
                        .add("payment.qa.platform.example", "sha1/kX5KDRRDLew7r/fGwdIcmfyE5X8=")
                        .build();
                // In OkHttp a timeout of zero means no timeout, so connect, read and write can
                // wait without limit.
                final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                        .certificatePinner(certificatePinner)
                        .connectTimeout(0, TimeUnit.MILLISECONDS)
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .writeTimeout(0, TimeUnit.MILLISECONDS)
                        .cookieJar(new ReactCookieJarContainer());
                clientBuilder.interceptors().add(new LanravoInterceptor.Creator().create());
                final OkHttpClient client = clientBuilder.build();
                // This must come before the next line, since the NetworkingModule built there
                // takes its client from this provider.
                OkHttpClientProvider.replaceOkHttpClient(client);
                modules.set(i, new NetworkingModule(reactContext));
                break;
            }
        }
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
        return mMainReactPackage.createViewManagers(reactContext);
    }
}
