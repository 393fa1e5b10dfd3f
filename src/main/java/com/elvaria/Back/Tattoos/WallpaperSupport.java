package com.elvaria.Back.Tattoos;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * What the device allows for wallpapers.
 */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /** True when the device has no wallpaper or the user may not change it. */
    public static boolean isDisabled() {
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed());
    }
}
