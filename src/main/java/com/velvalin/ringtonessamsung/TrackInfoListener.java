/*
 * Implemented by whoever starts a FileTrackInfoTask, which calls it from onPostExecute.
 */
package com.velvalin.ringtonessamsung;

/**
 * Receives the tags of an asset or file track on the main thread; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
