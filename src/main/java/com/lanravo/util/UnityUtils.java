/*
 * Finds and talks to the Unity player runtime by reflection, so this code compiles and runs
 * without a direct dependency on Unity classes. getUnityClass looks up
 * com.unity3d.player.UnityPlayer by name and returns null when it is absent. getUnityActivity and
 * sendUnityMessage both start from that lookup. getUnityActivityName instead asks the package
 * manager which known Unity activity class is declared in the app's own package. Failures are
 * logged and turned into null or a silent return, never thrown to the caller.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lanravo.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import timber.log.Timber;

public class UnityUtils {
  /**
   * Try to get the current Unity Activity using reflection. Return null if not found.
   *
   * @return The current Unity Activity or null.
   */
  public static Activity getUnityActivity() {
    Activity unityActivity = null;
    Class unityClass = getUnityClass();
    if (unityClass != null) {
      try {
        // Reads the public static currentActivity field, hence the null receiver in get; a missing
        // field or refused access leaves the result null.
        Field activityField = unityClass.getField("currentActivity");
        unityActivity = (Activity) activityField.get(null);
      } catch (NoSuchFieldException e) {
        Timber.e(e, "Could not get current Unity Activity");
      } catch (IllegalAccessException e) {
        Timber.e(e, "Could not get current Unity Activity");
      }
    }
    return unityActivity;
  }

  /**
   * Returns the current Unity Activity Name or null if not available.
   *
   * @param context The Context whose package is searched.
   * @return The Unity Activity name or null if not available.
   */
  public static String getUnityActivityName(Context context) {
    final String packageName = context.getPackageName();
    // Candidates are probed in this order, so the first one declared in the app wins.
    final String[] unitySubClasses = {
        "UnityPlayerActivity",
        "UnityPlayerNativeActivity",
        "UnityPlayerProxyActivity",
    };

    for (String subClass : unitySubClasses) {
      Intent unityIntent = new Intent();
      // The class is assumed to sit directly in the app package, e.g. package a.b yields
      // a.b.UnityPlayerActivity.
      String className = packageName + "." + subClass;
      unityIntent.setComponent(new ComponentName(packageName, className));
      if (isCallable(context, unityIntent)) {
        return className;
      }
    }
    return null;
  }

  private static Class getUnityClass() {
    Class unityClass = null;
    try {
      // Returns null instead of throwing, which is how callers detect that Unity is not loaded.
      unityClass = Class.forName("com.unity3d.player.UnityPlayer");
    } catch (ClassNotFoundException e) {
      Timber.e(e, "Could not find UnityPlayer");
    }
    return unityClass;
  }

  private static boolean isCallable(Context context, Intent intent) {
    // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category; any
    // match counts as callable.
    List<ResolveInfo> list =
        context.getPackageManager().queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  public static void sendUnityMessage(Context context, String className, String methodName, String message) {
    Class unityClass = getUnityClass();
    Timber.i("Try to call getUnityClass");
    if (unityClass == null) {
      Timber.i("Unity class was null");
    } else {
      Method unitySendMessage;
      try {
        Timber.i("Try to get unity method for UnitySendMessage");
        // Looks up the static UnitySendMessage(String, String, String) on the player class; if it
        // is missing, the error is logged and nothing is sent.
        unitySendMessage = unityClass.getMethod("UnitySendMessage",
            String.class, String.class, String.class);
      } catch (NoSuchMethodException e) {
        Timber.e(e, context.getString(R.string.skz_vs_fail_join_match));
        return;
      }
      try {
        Timber.i("Try to get Invoke method for UnitySendMessage");
        // Null receiver because the method is static; the three arguments are passed through in
        // the caller's order.
        unitySendMessage.invoke(null, className, methodName, message);
      } catch (IllegalAccessException e) {
        Timber.e(e, context.getString(R.string.skz_vs_fail_join_match));
      } catch (InvocationTargetException e) {
        Timber.e(e, context.getString(R.string.skz_vs_fail_join_match));
      }
    }
  }
}
