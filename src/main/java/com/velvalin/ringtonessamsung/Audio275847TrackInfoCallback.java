/*
 * Callback handed to RemoteTrackInfoLoader for one request; it keeps the activity and the item it
 * was built with, so the result always goes to showTrackInfo paired with that same item.
 */
package com.velvalin.ringtonessamsung;

/**
 * Forwards the track info for the captured item to the outer instance. Messages with status -3 or
 * -1 are kept in lastBadHtml.
 */
final class Audio275847TrackInfoCallback implements RemoteTrackInfoLoader.TrackInfoCallback
{

    final Audio275847 activity;
    final AudioItem item;

    Audio275847TrackInfoCallback(Audio275847 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    public final void onStatus(String url, int status)
    {
        // Any other status leaves lastBadHtml as it was.
        switch(status)
        {
        case -3:
        case -1:
            // Replaces any earlier value, so only the most recent failing url is kept.
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

}
