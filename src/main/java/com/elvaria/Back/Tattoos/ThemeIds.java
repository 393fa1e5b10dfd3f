package com.elvaria.Back.Tattoos;

/**
 * When an interstitial runs its pending action (see InterstitialHelperBase).
 */
public final class ThemeIds {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_ON_SHOWN = 1;
    public static final int RUN_ON_SHOWN_OR_DISMISSED = 2;
    public static final int RUN_WITHOUT_WAITING = 3;

    private ThemeIds() {
    }
}
