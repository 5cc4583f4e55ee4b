package com.lanravo.trophies;

import com.lanravo.model.Trophy;

/**
 * Told when the user takes a claimed trophy's reward from TrophyClaimedDialog.
 */
public interface TrophyClaimListener {
    /**
     * Called with the trophy whose reward the user took.
     */
    void onTrophyClaimClicked(Trophy trophy);
}
