/*
 * Holds the seven fields parsed from a stream's status line. Every field is final, so one shared
 * EMPTY instance serves each failed load.
 */
package com.velvalin.ringtonessamsung;

/**
 * The status of a live stream, from its server's status page: the song playing, whether the
 * stream is up (non-zero), listener counts and bitrate. empty() stands for no status.
 */
final class TrackInfo2 {
    /**
     * All zeros and an empty title; its online value of 0 also reads as the stream being down.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private, unlike the counts, and read only through getSongTitle.
     */
    private final String songTitle;

    /** The values in the order of the status page. */
    TrackInfo2(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
