package com.lanravo.model.events;

/**
 * Otto event posted once the user's matches from the server are stored in the local match store
 * (ApiCommon.updateUserMatches); the stream reloads from the store.
 */
public class MatchesLoadedEvent {
}
