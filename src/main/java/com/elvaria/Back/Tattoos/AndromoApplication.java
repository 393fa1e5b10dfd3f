package com.elvaria.Back.Tattoos;

import android.app.Application;

/**
 * The application named in the manifest; gives the parts without a context of their own
 * (FileAssetProvider, WallpaperSupport, WallpaperHelper) the app's resources.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AndromoApplication getInstance() {
        return instance;
    }
}
