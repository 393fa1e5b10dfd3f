/*
 * Stand-in for the ad network's interstitial: no ad network is reachable here, so no ad is ever
 * available unless a test's own call to setAvailable makes one.
 */
package com.elvaria.Back.Tattoos;

import android.app.Activity;

public class Interstitial extends InterstitialHelperBase {
    private final int runMode;
    private boolean available;

    /** runMode is a ThemeIds value: when show() runs its action. */
    public Interstitial(int runMode) {
        this.runMode = runMode;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String getTag() {
        return "interstitial";
    }

    @Override
    protected int getState() {
        return runMode;
    }

    @Override
    protected boolean isReady() {
        return available;
    }

    @Override
    protected boolean isLoaded() {
        return available;
    }

    @Override
    protected boolean isAvailable() {
        return available;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean canShow(Activity activity) {
        return available;
    }
}
