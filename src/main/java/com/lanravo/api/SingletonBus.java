package com.lanravo.api;

import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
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
        bus.register(this);
    }

    /** An event that no subscriber took while paused is kept for the resume. */
    @Subscribe
    public void keepUndelivered(DeadEvent event) {
        if (paused) {
            eventQueueBuffer.add(event.event);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * An event is delivered to the subscribers there are; while paused, one with none is buffered
     * and resuming posts it.
     */
    public <T> void post(T t) {
        SingletonBus.INSTANCE.bus.post(t);
    }

    public <T> void register(T t) {
        bus.register(t);
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
        if (paused == false) {
            // Each buffered event is posted and then removed from the buffer.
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
