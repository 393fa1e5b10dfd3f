package com.elvaria.Back.Tattoos;

import android.content.Context;

/**
 * One per app, handed to every photo page.
 */
public final class CaptionStore {
    private static CaptionStore instance;

    private CaptionStore() {
    }

    public static synchronized CaptionStore getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionStore();
        }
        return instance;
    }
}
