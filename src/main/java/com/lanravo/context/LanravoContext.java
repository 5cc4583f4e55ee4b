package com.lanravo.context;

import android.content.Intent;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * Process-wide state of the match being played: the match and its tournament from the moment the
 * join succeeds (VersusFragment) until the score is reported or the match aborted (Lanravo), and
 * the screen-capture consent used to record replays.
 */
public class LanravoContext {

    /**
     * All access is synchronized on the class. Match and tournament are set and cleared together.
     */
    private static Match sCurrentMatch;
    private static Tournament sCurrentTournament;

    /**
     * The tournament of the last match set; kept after the match is cleared so the results screen
     * (PLOWFragment) does not have to fetch it again.
     */
    private static Tournament sMostRecentTournament;

    private static int sReplayResultCode;
    private static Intent sReplayResultData;

    private LanravoContext() {
    }

    public static synchronized Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static synchronized Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static synchronized Tournament getMostRecentTournament() {
        return sMostRecentTournament;
    }

    public static synchronized void setCurrentMatch(Tournament tournament, Match match) {
        sCurrentTournament = tournament;
        sCurrentMatch = match;
        // Not cleared by clearCurrentMatch, so the results screen can still read it.
        sMostRecentTournament = tournament;
    }

    /**
     * Leaves the most recent tournament and the replay consent in place.
     */
    public static synchronized void clearCurrentMatch() {
        sCurrentMatch = null;
        sCurrentTournament = null;
    }

    /**
     * Keeps the MediaProjection consent (the result of the screen-capture request) for the replay
     * recorder.
     */
    public static synchronized void setReplayPermissions(int resultCode, Intent data) {
        // Until this is called the code is 0 (RESULT_CANCELED) and the data null.
        sReplayResultCode = resultCode;
        sReplayResultData = data;
    }

    public static synchronized int getReplayResultCode() {
        return sReplayResultCode;
    }

    public static synchronized Intent getReplayResultData() {
        return sReplayResultData;
    }
}
