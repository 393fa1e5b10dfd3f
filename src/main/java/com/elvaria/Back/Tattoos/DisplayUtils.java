package com.elvaria.Back.Tattoos;

import android.content.Context;

/**
 * Grid settings read from resources.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Whether the grid adapts its column count to the screen width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width, in pixels, that the grid's base span count divides into columns. */
    public static int getBaseWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_base_width);
    }
}
