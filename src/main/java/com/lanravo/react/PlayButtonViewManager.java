package com.lanravo.react;

/**
 * View manager for the "SKZPlayButton" component: a plain button that JavaScript places, as the
 * beveled one.
 */
public class PlayButtonViewManager extends BeveledButtonViewManager {

    public static final String REACT_CLASS = "SKZPlayButton";

    /**
     * Only the component name differs; the view is the same plain Button.
     */
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
