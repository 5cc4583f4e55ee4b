package com.lanravo.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.model.Tournament;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flip clock of the versus screen (VersusFragment) counting down to the match: it jumps to the
 * seconds left, then flips one second at a time, tens on the left and ones on the right.
 */
public class ClockViewGroupTest extends ServerTestCase {

    /**
     * A drawn half names its image, e.g. numbers_top_7 for the top half of a 7.
     */
    private static final Pattern HALF = Pattern.compile("numbers_(top|bottom)_(\\d)");

    @Test
    public void showsTheSecondsLeftDownToZero() {
        createUserAndLogIn();
        Tournament duel = call(Tournament.class, callback -> api.api().getTournament("z-duel", callback));
        VersusFragment versus = VersusFragment.newInstance(duel, null);
        versus.show(activity.getSupportFragmentManager(), "vs");
        idle();
        ClockViewGroup clock = (ClockViewGroup) versus.getDialog().findViewById(R.id.skz_clock_frame);

        // The first tick replaces the clock's own 30 with the countdown's 10 seconds or fewer.
        int shown = shownNumber(clock);
        assertEquals(clock.getCurrentValue(), shown);
        assertTrue("shows " + shown, shown <= 10);
        // From 10, ten steps reach 0 and the eleventh checks it stays there.
        for (int second = 0; second < 11; second++) {
            // Advances the main looper's clock, so the clock's delayed ticks run without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int next = shownNumber(clock);
            assertEquals(clock.getCurrentValue(), next);
            assertTrue(shown + " then " + next, next <= shown);
            shown = next;
        }
        assertEquals(0, shown);
    }

    /** The number on the two flaps, each resting on the top and bottom halves of one digit. */
    private static int shownNumber(ClockViewGroup clock) {
        // Child 0 holds the tens and child 1 the ones: 0 and 7 show 7.
        return 10 * shownDigit(clock.getChildAt(0)) + shownDigit(clock.getChildAt(1));
    }

    private static int shownDigit(View flap) {
        // Only the shadow's record of the draw calls is read, so a 1x1 bitmap is enough.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        flap.draw(canvas);
        List<String> tops = new ArrayList<>();
        List<String> bottoms = new ArrayList<>();
        Matcher half = HALF.matcher(shadowOf(canvas).getDescription());
        while (half.find()) {
            (half.group(1).equals("top") ? tops : bottoms).add(half.group(2));
        }
        // Mid-flip a flap draws three halves.
        assertEquals(1, tops.size());
        // Matching top and bottom halves mean the flap rests on one digit.
        assertEquals(tops, bottoms);
        return Integer.parseInt(tops.get(0));
    }
}
