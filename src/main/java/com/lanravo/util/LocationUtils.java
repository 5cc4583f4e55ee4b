/*
 * Supplies the device's last known position as a "latitude,longitude,UTC time" string and asks the
 * system for a fresh fix when none is cached. getLocation() uses the first provider that has a
 * last known fix. If none has one, it requests a single update so a later call may find it. Those
 * requests are delivered on one background HandlerThread that all instances share through
 * sHandler, created on first use. The constructor issues a request at once.
 */
package com.lanravo.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import timber.log.Timber;

public class LocationUtils {
    /**
     * The literal Z matches the printed times only because the static block pins the zone to GMT.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private Context context;
    private LocationManager locationManager;
    private static Handler sHandler;

    public LocationUtils(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates(null);
    }

    public String getLocation() {
        String location = null;
        Location lastKnown = null;

        // Providers are tried in the order getAllProviders() returns them. The first non-null fix
        // wins even if another provider's fix is newer.
        for (String provider : locationManager.getAllProviders()) {
            lastKnown = locationManager.getLastKnownLocation(provider);

            if (lastKnown != null) break;
        }

        if (lastKnown != null) {
            String date = ISO_DATE_FORMAT.format(new Date(lastKnown.getTime()));
            // "%.6f" prints six decimals, so a latitude of 1.5 appears as "1.500000".
            Timber.i("Fetching new location %s", String.format("%.6f,%.6f,%s", lastKnown.getLatitude(), lastKnown.getLongitude(), date));

            location = String.format("%.6f,%.6f,%s", lastKnown.getLatitude(), lastKnown.getLongitude(), date);
        } else {
            // With no cached fix, a one-time update is requested and this call still returns null.
            startLocationUpdates(null);
        }

        return location;
    }

    public boolean isLocationManagerEnabled() {
        boolean allowed = true;
        // Emulators are always reported as enabled.
        if (!AppUtils.isEmulator()) {
            allowed = false;

            for (String provider : locationManager.getAllProviders()) {
                Timber.d("%s Location Enabled: %B", provider, locationManager.isProviderEnabled(provider));
                // allowed starts false here, so at least one enabled provider is needed.
                allowed |= locationManager.isProviderEnabled(provider);
            }

            // If the location mode cannot be read, the exception is swallowed and only the
            // provider check decides the result.
            try {
                int providersAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                Timber.d("Providers allowed : %d", providersAllowed);
                allowed &= (providersAllowed != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Exception e) {
            }
        }

        return allowed;
    }

    public void startLocationUpdates(final Runnable callback) {
        if (sHandler == null) {
            HandlerThread mHandlerThread = new HandlerThread("com.lanravo.sdk.location");
            mHandlerThread.start();
            sHandler = new Handler(mHandlerThread.getLooper());
        }

        LocationListener oneTimeListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                String date = ISO_DATE_FORMAT.format(new Date(location.getTime()));
                Timber.i("Received Location: %s", String.format("%f6,%f6,%s", location.getLatitude(), location.getLongitude(), date));
                // The callback runs on the shared background thread, not the caller's thread, and
                // at most once per request because this is a single update.
                if (callback != null) callback.run();
            }

            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        Criteria criteria = new Criteria();

        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        Timber.i("Request single location update");
        locationManager.requestSingleUpdate(criteria, oneTimeListener, sHandler.getLooper());
    }
}
