package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatia.coeus.mahjongtournament.UnityPlayerActivity;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): plays the host's part. Starts the game server's stand-in, points the app at it,
 * launches the game's launcher activity under Robolectric, calls Lanravo.launch as the game does, follows
 * the activity it starts, presses its Next button (a user is created on the stand-in) and waits for the
 * avatar picker that follows, and for each screen saves a PNG under target/ and prints the visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        GameServer.start(80);
        // The server is stopped even when a step fails, so the port is free for the next test.
        try {
            // This class has no ServerTestCase setup, so the URL goes into the application's
            // preferences before the game launches.
            LanravoPreferences.instance(RuntimeEnvironment.getApplication()).setServerUrl("http://localhost");
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            show(game, "target/start-1-game.png");

            Lanravo.launch(game);
            Activity sdk = follow(game);
            show(sdk, "target/start-2-" + sdk.getClass().getSimpleName() + ".png");

            // Without a Next button on the started screen, the run ends after the second PNG.
            View next = sdk.findViewById(R.id.skz_ftue_next);
            if (next != null) {
                next.performClick();
                // The avatar picker follows in a dialog window of its own, over the welcome screen.
                final FragmentManager fm = ((FragmentActivity) sdk).getSupportFragmentManager();
                // Both the fragment and its dialog must exist before the dialog's window can be
                // drawn.
                ServerTestCase.await(() -> fm.findFragmentByTag("pick avatar") instanceof DialogFragment
                        && ((DialogFragment) fm.findFragmentByTag("pick avatar")).getDialog() != null);
                System.out.println("server saw: " + GameServer.requests());
                final Dialog picker = ((DialogFragment) fm.findFragmentByTag("pick avatar")).getDialog();
                // Picasso fits the background once the window has drawn a frame: let the clock run till then.
                final ImageView background = picker.findViewById(R.id.skz_pick_avatar_bg);
                ServerTestCase.await(() -> {
                    // Plain idle runs only tasks due now. Moving the clock 50 ms per poll lets
                    // delayed frame callbacks run.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    return background.getDrawable() != null;
                });
                // The picker is a separate window, so it is drawn from its own decor view rather
                // than the activity's.
                show(picker.getWindow().getDecorView(), "PickAvatarFragment", "target/start-3-next.png");
            }
        } finally {
            GameServer.stop();
        }
    }

    private static Activity follow(Activity from) {
        // Runs the work that launch posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if nothing was started; the next lines then fail with a NullPointerException.
        Intent started = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The started intent is passed on, so the new activity sees its extras.
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void show(Activity activity, String png) throws Exception {
        show(activity.getWindow().getDecorView(), activity.getClass().getName(), png);
    }

    static void show(View root, String name, String png) throws Exception {
        // The view must already be laid out: Bitmap.createBitmap throws IllegalArgumentException
        // for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + png + ")");
        printText(root);
    }

    private static void printText(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
