package com.elvaria.Back.Tattoos;

import android.app.Application;

/**
 * The application named in the manifest; gives parts without a context of their own (the
 * providers, WallpaperSupport) the app's resources.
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
