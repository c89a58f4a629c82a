/*
 * Reads a track's artist, album and year off the main thread. doInBackground opens the url with a
 * MediaMetadataRetriever and builds a TrackInfo. onPostExecute, on the main thread, hands that
 * result to the listener, or null after any failure.
 */
package com.velvalin.ringtonessamsung;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by its file path or url.
 */
final class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileTrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only the first of the urls is read; any others are ignored.
            retriever.setDataSource(urls[0]);
            return new TrackInfo(retriever);
        }
        catch (Exception e) {
            // A track that can't be read has no tags to show.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
