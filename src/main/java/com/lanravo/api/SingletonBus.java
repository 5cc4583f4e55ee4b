package com.lanravo.api;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Iterator;
import java.util.Vector;

public enum SingletonBus {
    INSTANCE;

    private static String TAG = SingletonBus.class.getSimpleName();

    private Bus bus;
    private final Vector<Object> eventQueueBuffer = new Vector<Object>();

    private volatile boolean paused;

    private SingletonBus() {
        bus = new Bus(ThreadEnforcer.ANY);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * While paused, an event is delivered immediately and also buffered; resuming posts it again.
     */
    public <T> void post(T t) {
        if (paused) {
            eventQueueBuffer.add(t);
            SingletonBus.INSTANCE.bus.post(t);
        } else {
            SingletonBus.INSTANCE.bus.post(t);
        }
    }

    public <T> void register(T t) {
        bus.register(t);
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
        if (paused == false) {
            // Each buffered event is posted again and then removed from the buffer.
            for (Iterator<Object> it = eventQueueBuffer.iterator(); it.hasNext(); ) {
                post(it.next());
                it.remove();
            }
        }
    }

    public <T> void unregister(T t) {
        bus.unregister(t);
    }
}
