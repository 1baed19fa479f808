/*
 * Formats playback positions for display. The Locale.US format gives ASCII digits whatever the
 * device language.
 */
package com.ixlerel.dev5967.app614126;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00",
     * 75000 gives "1:15", 3725000 gives "1:02:05". Negative times count as 0.
     */
    public static String formatTime(int millis) {
        // Integer division drops partial seconds, so 1999 ms shows as "0:01".
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        // The modulo keeps minutes below 60 because whole hours move to the hours field.
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
