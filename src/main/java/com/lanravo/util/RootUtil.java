package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class RootUtil {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su", "com.koushikdutta.superuser", "eu.chainfire.supersu",
            "com.topjohnwu.magisk"
    };

    private RootUtil() {
    }

    /**
     * True if the system was built with test keys, an su binary or Superuser app is on the usual
     * paths, or a root manager app is installed.
     */
    public static boolean isDeviceRooted(Context context) {
        // Build.TAGS can be null, hence the check below.
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // The checks run from cheapest to dearest, and the first hit returns. A path that exists
        // but cannot be read still counts, because only exists() is asked.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // Any installed package from the list is enough. Absence shows up only as
                // NameNotFoundException.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
