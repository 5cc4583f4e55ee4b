package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

/**
 * Told about the shoutout rows' taps and the purchases made from them.
 */
public interface ShoutoutListener {
    /**
     * A shoutout row was tapped.
     */
    void onShoutoutClicked(Shoutout shoutout);

    /**
     * The shoutout was bought.
     */
    void onShoutoutPurchase(Shoutout shoutout);
}
