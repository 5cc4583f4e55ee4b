package com.lanravo.fragment.base;

/**
 * Base of the screens shown in HomeActivity's contents container, each under its own title.
 */
public abstract class BaseHomeFragment extends BaseLanravoFragment {

    /**
     * @return the screen's title, or null for a screen without one
     */
    public String getTitle() {
        // Subclasses with a title override this.
        return null;
    }
}
