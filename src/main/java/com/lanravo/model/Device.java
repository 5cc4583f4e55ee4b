/*
 * Takes a one-time snapshot of device state: the stored device UUID, whether the active network is
 * Wi-Fi, a root check, and which location providers are enabled. getDevice is the only way to
 * build one. Each call reads the system services afresh, so an instance you keep does not follow
 * later changes. A separate static check reports plain connectivity without building a snapshot.
 */
package com.lanravo.model;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanravo.util.RootUtil;
import com.lanravo.util.LanravoPreferences;

import java.util.List;

public class Device {

  public final String id;
  public final boolean wifi;
  public final boolean rooted;
  public final boolean location_services = true;
  public final boolean mock_location = false;
  public final boolean gps;
  public final boolean network_location;

  private Device(final Context context) {

    id = LanravoPreferences.instance(context).getDeviceUUID();

    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // True only when an active network exists, is connected, and is of the Wi-Fi type; a connected
    // mobile network gives false.
    wifi = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

    rooted = RootUtil.isDeviceRooted(context);

    boolean gpsProvider = false;
    boolean networkProvider = false;
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Passing true asks only for enabled providers, so a GPS provider that exists but is switched
    // off leaves gps false.
    List<String> providers = locationManager.getProviders(true);
    for (String provider : providers) {
      if (LocationManager.GPS_PROVIDER.equals(provider)) {
        gpsProvider = true;
      }
      if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
        networkProvider = true;
      }
    }
    gps = gpsProvider;
    network_location = networkProvider;
  }

  public static Device getDevice(final Context context) {
    return new Device(context);
  }

  public static boolean getNetworkConnectionState(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // Gives true only when there is an active network and it is connected; with no active network
    // the result is false.
    return activeNetwork != null && activeNetwork.isConnected() ? activeNetwork.isConnected() : false;
  }
}
