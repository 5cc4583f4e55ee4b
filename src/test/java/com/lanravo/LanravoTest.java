package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bratatia.coeus.mahjongtournament.UnityPlayerActivity;
import com.lanravo.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The game's calls into the SDK, from its own activity. */
public class LanravoTest extends ServerTestCase {
    @Test
    public void launchFromTheGameOpensTheWelcomeScreenOnAFirstLaunch() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        Lanravo.launch(game);
        idle();

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Lanravo.START_LANRAVO_CODE, started.requestCode);
    }
}
