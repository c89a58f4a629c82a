/*
 * Reads three tags from a retriever whose data source the caller has already set. Missing tags
 * become empty strings so that callers need no null checks, and the retriever is released once all
 * three are read.
 */
package com.velvalin.ringtonessamsung;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track: artist, album and year, each "" where the track has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the data source that is set on the retriever, then releases it. */
    TrackInfo(final MediaMetadataRetriever retriever) throws IOException {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Comes after every read, because a released retriever can no longer extract metadata.
        retriever.release();
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
