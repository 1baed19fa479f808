/*
 * Static, stateless screen queries; the class cannot be instantiated. Both methods read from the
 * context passed in at call time, so their results follow rotation and configuration changes.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Answers about the device's screen, read from the current configuration and the default display.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True for screens of the large or extra-large size class.
     */
    public static boolean isLargeScreen(Context context) {
        // isLayoutSizeAtLeast(LARGE) is true for both large and extra-large screens, because the
        // size classes are ordered.
        return context.getResources().getConfiguration()
                .isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * The width of the default display in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // widthPixels follows the orientation, so a phone reports its shorter side in portrait and
        // its longer side in landscape.
        return metrics.widthPixels;
    }
}
