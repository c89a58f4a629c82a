/*
 * Truncates to whole seconds: 725999 ms is 725 seconds, shown as "12:05", and anything under 1000
 * is "0:00".
 */
package com.velvalin.ringtonessamsung;

import java.util.Locale;

/** Shows a time of the player as minutes and seconds, such as "0:00" or "12:05". */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
