/*
 * Listener for a local track's tag read: it copies the captured item's title and description and
 * the read artist, album and year into the activity's fields, then shows dialog 2 after removing
 * dialog 3 and the refresh action.
 */
package com.velvalin.ringtonessamsung;

final class Audio275847TrackInfoListener implements TrackInfoListener
{

    final Audio275847 activity;
    final AudioItem item;

    Audio275847TrackInfoListener(Audio275847 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3, fills the track fields and shows dialog 2 last. With no track info,
     * artist, album and year are blanked. showingTrackInfo is set before prepareTrackInfoView runs.
     */
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // The title always comes from the AudioItem, never from the tags.
        activity.trackInfoTitle = item.title;
        // A null TrackInfo means the read failed; the three fields become empty strings so nothing
        // from an earlier track remains.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
		// A local track has no shoutcast status, so this section is cleared every time.
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupAdapter();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoView();
        activity.showDialog(2);
    }
}
