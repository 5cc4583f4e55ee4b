package com.lanravo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device facts sent with every request (X-Lanravo-Device-Id and the MAC address header), and the
 * win vibration.
 */
public class DeviceUtils {

    /**
     * Stands in for the device id while the process runs when the system gives none; it may
     * differ on the next run, which LanravoPreferences.getDeviceUUID allows for.
     */
    private static final String FALLBACK_DEVICE_ID = UUID.randomUUID().toString();

    /**
     * Vibrator pattern in milliseconds: wait 0, then 200 on and 100 off, with a third 200 on at
     * the end. -1 plays it once without repeating.
     */
    private static final long[] VIBRATE_THREE_TIMES = {0, 200, 100, 200, 100, 200};

    private final Context context;

    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * The system's Android id, never null.
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null and empty both fall back, so callers never get either.
        if (id == null || id.length() == 0) {
            id = FALLBACK_DEVICE_ID;
        }
        return id;
    }

    /**
     * The Wi-Fi MAC address as the system reports it (recent versions report 02:00:00:00:00:00),
     * or an empty string when it is not available.
     */
    public String getMACAddress() {
        String address = null;
        try {
            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getSystemService may return null. Without a Wi-Fi service the address is empty.
            WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            if (info != null) {
                address = info.getMacAddress();
            }
        } catch (SecurityException e) {
            // no ACCESS_WIFI_STATE permission
        }
        // Empty rather than null, so the header value can be sent as is.
        return address != null ? address : "";
    }

    public void vibrateThreeTimes() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_THREE_TIMES, -1);
        }
    }
}
