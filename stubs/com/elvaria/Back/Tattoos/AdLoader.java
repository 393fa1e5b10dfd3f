/*
 * Stand-in for the ad network's banner loader: no ad network is reachable here, so a plain
 * placeholder view takes the banner's place.
 */
package com.elvaria.Back.Tattoos;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaria.Back.Tattoos.ads.AdPlacement;

import java.lang.ref.WeakReference;

public final class AdLoader {
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdLoader() {
    }

    /** Puts one placeholder in the layout in place of a banner and remembers the activity. */
    public static void loadAd(Activity activity, LinearLayout layout, AdPlacement placement) {
        lastActivity = new WeakReference<>(activity);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad (" + placement + ")");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(0, 16, 0, 16);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.BLACK);
        layout.removeAllViews();
        layout.addView(placeholder);
    }

    /** An interstitial has ended: the remembered screen loads its banner again. */
    public static void onInterstitialFinished() {
        Activity activity = lastActivity.get();
        if (activity instanceof AndromoActivity) {
            ((AndromoActivity) activity).onDelayedAdLoad();
        }
    }
}
