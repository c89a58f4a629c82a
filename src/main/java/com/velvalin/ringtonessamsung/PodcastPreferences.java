/*
 * Answers the player type without reading any stored setting; the context goes unused.
 */
package com.velvalin.ringtonessamsung;

import android.content.Context;

/** The player's settings. */
public class PodcastPreferences {
    /** Streaming is the only player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
