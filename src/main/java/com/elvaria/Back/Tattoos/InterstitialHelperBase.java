/*
 * Base for interstitial ad helpers; it holds one pending action and runs it at the point the
 * subclass's getState chooses: before showing, at once when no ad is available or no waiting is
 * wanted, when the ad is shown, or when it is shown or dismissed. show stores the action, and the
 * onShown and onDismissed callbacks, invoked by subclasses, run it at most once. onShown and
 * onDismissed always tell AdLoader the interstitial finished, and show does so whenever it runs
 * the action itself. Static fields also track audio: a receiver stores the audio item carried by a
 * Paused command while awaitingAudio is set.
 */
package com.elvaria.Back.Tattoos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    static AudioItem currentAudio;
    static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    static AudioServiceReceiver audioReceiver;
    static boolean awaitingAudio;
    static Context appContext;
    boolean enabled = true;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Only a Paused command is acted on, and only while awaitingAudio is set; the flag is then
         * cleared, so later pauses leave currentAudio alone until it is set again. Command.valueOf
         * throws IllegalArgumentException for a message that matches no constant.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "".equals(intent.getAction())) {
                String msg = intent.getStringExtra("");

                AudioService.Command svcMsg = AudioService.Command.valueOf(msg);
                switch (svcMsg) {
                    case Paused:
                        if (awaitingAudio) {
                            currentAudio = intent.getParcelableExtra("");
                            awaitingAudio = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Runnable pendingAction;

    // Runs the pending action once, if there is one.
    private void runPendingAction() {
        // Nulling the field after running means show, onShown and onDismissed together run each
        // stored action at most once.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Should be overridden & unique for each class implementation
    public String getTag() {
        return "developer_forgot_about_this_one";
    }

    protected abstract int getState();
    protected abstract boolean isReady();
    protected abstract boolean isLoaded();
    protected abstract boolean isAvailable();
    protected abstract void load();
    protected abstract boolean canShow(final Activity activity);

    // Called when the ad is shown.
    protected final void onShown() {
        if (getState() == ThemeIds.RUN_ON_SHOWN || getState() == ThemeIds.RUN_ON_SHOWN_OR_DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    // Called when the ad is closed.
    protected final void onDismissed() {
        if (getState() == ThemeIds.RUN_ON_SHOWN_OR_DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    /**
     * Replaces any earlier pending action. With RUN_BEFORE_SHOW the action runs at once; it runs
     * next if no ad is available or the state is RUN_WITHOUT_WAITING, which is a no-op when it has
     * already run. Example: RUN_BEFORE_SHOW with no ad runs the action once and notifies AdLoader
     * twice. Returns whether an ad was available; this method does not display the ad itself.
     */
    public final boolean show(Runnable doOnLoad) {

        pendingAction = doOnLoad;

        if (getState() == ThemeIds.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }

        final boolean loaded = isAvailable();
        if (!loaded || getState() == ThemeIds.RUN_WITHOUT_WAITING) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        return loaded;
    }
}
