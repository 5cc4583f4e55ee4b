package com.lanravo.model.events;

/**
 * Otto event on BusProvider's bus, posted after the stored user has been refreshed.
 */
public class UserUpdateEvent {
}
