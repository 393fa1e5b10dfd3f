package com.elvaria.Back.Tattoos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Asks the package manager which wallpaper apps the device has.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /** True when an app takes an image through ATTACH_DATA ("set as"). */
    public static boolean isAttachDataSupported() {
        Intent attach = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
        return !packageManager().queryIntentActivities(attach, 0).isEmpty();
    }

    /** True when the system wallpaper picker is there. */
    public static boolean hasWallpaperPicker() {
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(packageManager()) != null;
    }

    public static void showWallpaperPicker(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static PackageManager packageManager() {
        return AndromoApplication.getInstance().getPackageManager();
    }
}
