package com.lanravo.trophies;

/**
 * Told when the user follows the trophy tutorial's pointer (TrophyTutorialDialog).
 */
public interface TrophyTutorialListener {
    /**
     * Called when the pointer is followed; nothing is passed with it.
     */
    void onTrophyTutorialClicked();
}
