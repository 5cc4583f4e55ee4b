/*
 * Checks AppUtils.checkVariables against the test app's manifest meta-data. Valid settings give an
 * empty list. Each missing or invalid key gives one message naming that key, in the order shown.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void checkVariablesReportsEachMissingOrInvalidSetting() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(new ArrayList<String>(), AppUtils.checkVariables(activity));

        // Editing Robolectric's internal package info changes the meta-data that the package
        // manager, and therefore checkVariables, reads.
        ApplicationInfo app = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.metaData.remove("lanravo_game_id");
        app.metaData.putString("lanravo_orientation", "sideways");

        ArrayList<String> errors = AppUtils.checkVariables(activity);
        // The list itself is the failure message, so an unexpected count shows every error.
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("lanravo_game_id"));
        assertTrue(errors.get(1), errors.get(1).contains("lanravo_orientation"));
    }
}
