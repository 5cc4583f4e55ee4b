package com.lanravo.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's second Otto bus (besides api/SingletonBus), for user updates to the home screen.
 * Like SingletonBus it accepts posts from any thread.
 */
public final class BusProvider {

    /**
     * ThreadEnforcer.ANY allows posts from any thread. Otto calls subscribers on the posting
     * thread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
