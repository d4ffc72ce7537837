/*
 * Reads the screen's size class and pixel width from the context's current resources, so both
 * follow the configuration in effect when called.
 */
package com.calrovel;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen the app is shown on.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True for a large or extra-large screen.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; LARGE and XLARGE are numbered above SMALL and NORMAL,
        // so the >= test covers both.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the display in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
