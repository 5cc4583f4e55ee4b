package com.lanravo.model.events;

/**
 * Otto event asking the home screen to refresh its footer (ReactHomeFragment).
 */
public class FooterUpdateEvent {
}
