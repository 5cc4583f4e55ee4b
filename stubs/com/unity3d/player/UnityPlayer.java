// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine itself is
// not rebuilt: this is a plain view with the members the game activity calls, plus the two statics
// that util/UnityUtils reads by reflection. Messages sent to the engine are kept so a test can read them.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** The running game activity (set by the engine when its player is created). */
    public static Activity currentActivity;
    /** Messages sent to the engine, as "object.method(message)". */
    public static final List<String> sentMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setBackgroundColor(Color.rgb(0x1b, 0x3a, 0x2b));
        TextView label = new TextView(context);
        label.setText("Unity game");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only records the message, unlike Unity, where this native call delivers it to a scene
     * object.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        sentMessages.add(object + "." + method + "(" + message + ")");
    }

    public boolean injectEvent(KeyEvent event) {
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        return true;
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
