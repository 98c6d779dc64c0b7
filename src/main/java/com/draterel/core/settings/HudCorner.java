package com.draterel.core.settings;

/**
 * Screen region a HUD can be anchored to.
 */
public enum HudCorner {
    /**
     * Declaration order is the order of values(), which PositionSetting offers when allowed is
     * empty.
     */
    TOP_LEFT,
    TOP_RIGHT,
    MIDDLE_LEFT,
    MIDDLE_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    /** Horizontally centered within the top band. */
    TOP_CENTER
}
