package com.lanravo.model;

/**
 * The server's answer to subscribing to or unsubscribing from a tournament's notifications
 * (LanravoApi.subscribeToEvent / unsubscribeToEvent). The SDK reads nothing from it.
 */
public class EventSubscription {
}
