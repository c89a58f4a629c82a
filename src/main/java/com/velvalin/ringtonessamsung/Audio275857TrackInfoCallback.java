/*
 * Hands a finished track info lookup back to the Audio275857 screen together with the AudioItem
 * the lookup was started for. A status of -1 or -3 also stores the looked-up url in the screen's
 * lastBadHtml.
 */
package com.velvalin.ringtonessamsung;

/**
 * Bound to one AudioItem, so the lookup result goes back with the item it was started for.
 */
final class Audio275857TrackInfoCallback implements RemoteTrackInfoLoader.TrackInfoCallback {
    final Audio275857 outer;
    final AudioItem item;

    Audio275857TrackInfoCallback(final Audio275857 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        // The item captured at construction is passed, not whatever the screen shows when the
        // result arrives.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(final String url, final int status) {
        // Only these error codes keep the url in lastBadHtml
        switch (status) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            // Other codes, including all non-negative ones, leave the previous lastBadHtml
            // unchanged.
            default:
                break;
        }
    }
}
