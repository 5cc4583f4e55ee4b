// Stand-in for the Kochava tracker (com.kochava.android.tracker.Feature). The tracking service is not
// rebuilt: nothing is sent anywhere. The tracker keeps the events and identities it is given, in memory,
// so a test can read them.
package com.kochava.android.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Feature {
    /** Events tracked by any tracker, as "name=value", oldest first. */
    public static final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());
    /** Identities linked by any tracker; a later value for a key replaces the earlier one. */
    public static final Map<String, String> linkedIdentities = Collections.synchronizedMap(new HashMap<String, String>());

    /** A tracker for the app set up by {@code settings} (partner name, app id and the like). */
    public Feature(Context context, HashMap<String, Object> settings) {
    }

    public void event(String name, String value) {
        trackedEvents.add(name + "=" + value);
    }

    public void linkIdentity(Map<String, String> identities) {
        linkedIdentities.putAll(identities);
    }
}
