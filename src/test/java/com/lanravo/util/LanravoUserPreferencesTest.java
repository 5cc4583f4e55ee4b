/*
 * Checks that user preferences persist across instances sharing a context, that clearPrefs resets
 * the user and the flags while keeping the server URL, and that login needs both a user and a
 * grant.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanravoUserPreferencesTest {

    /**
     * Every instance built on the application context reads the same stored values, which is what
     * lets a second instance see the first one's writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheUserAndTheFlagsUntilCleared() {
        LanravoUserPreferences prefs = new LanravoUserPreferences(context);
        prefs.updateUser(Lanravo.GSON.fromJson("{\"id\":\"u1\",\"username\":\"ann\"}", User.class));
        prefs.setSeenLiveEvents("t1");
        prefs.setSeenLeaderboardComplete("b1");
        prefs.setSeenTicketz(true);
        prefs.setFirstLaunch(false);
        // The server URL is written through LanravoPreferences, yet it is read back below through
        // the user preferences after clearing.
        new LanravoPreferences(context).setServerUrl("http://localhost");

        // Another instance (as SupportMessagesFragment makes) reads the same values.
        LanravoUserPreferences other = new LanravoUserPreferences(context);
        assertEquals("ann", other.getUser().getUsername());
        // The JavaScript side's getUserId reads the current user id.
        assertEquals("u1", new LanravoPreferences(context).getCurrentUserId());
        assertTrue(other.hasSeenLiveEvent("t1"));
        // Only the exact saved id counts as seen.
        assertFalse(other.hasSeenLiveEvent("t2"));
        assertTrue(other.hasSeenLeaderboardComplete("b1"));
        assertTrue(other.hasSeenTicketz());
        assertFalse(other.isFirstLaunch());

        // Clearing through the other instance must also be seen by the first one.
        other.clearPrefs();
        assertNull(prefs.getUser());
        assertFalse(prefs.hasSeenLiveEvent("t1"));
        assertFalse(prefs.hasSeenTicketz());
        // After clearing, the first-launch flag reads true again.
        assertTrue(prefs.isFirstLaunch());
        // clearPrefs keeps the server URL.
        assertEquals("http://localhost", prefs.getServerUrl());
    }

    @Test
    public void loggedInNeedsAUserAndAGrant() {
        LanravoUserPreferences prefs = new LanravoUserPreferences(context);
        prefs.updateUser(Lanravo.GSON.fromJson("{\"id\":\"u1\"}", User.class));
        // A user without a grant is not logged in.
        assertFalse(prefs.isLoggedIn());

        OAuthApi.Grant grant = new OAuthApi.Grant();
        grant.accessToken = "a";
        grant.refreshToken = "r";
        prefs.updateGrant(grant, 0);
        assertTrue(prefs.isLoggedIn());

        // Dropping the user ends the login even though the grant is still stored.
        prefs.updateUser(null);
        assertFalse(prefs.isLoggedIn());
    }
}
