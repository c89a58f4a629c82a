/*
 * Background reader of an asset track's tags: execute takes the asset's descriptor, only the first
 * one is read, and onPostExecute hands the TrackInfo, or null after any exception, to the listener
 * given at construction.
 */
package com.velvalin.ringtonessamsung;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes.
 */
final class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackInfoLoader(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        try {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The start offset and length limit the read to this asset's own slice of the
            // descriptor's file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // Closed once the data source is set and before the TrackInfo is built from the
            // retriever.
            file.close();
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
