/*
 * Names the ways of playing; PodcastPreferences answers STREAM for every context.
 */
package com.velvalin.ringtonessamsung;

/** How the audio service plays its tracks; the PLAYER_TYPE extra carries the ordinal. */
public enum PlayerType {
    STREAM
}
