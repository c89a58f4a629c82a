/*
 * Runnable built with one activity and one AudioItem that ends a track info request without any
 * tags: it removes dialog 3 and the refresh action, fills the activity's info fields from the item
 * and shows dialog 2.
 */
package com.velvalin.ringtonessamsung;

final class Audio275847FallbackInfoRunnable implements Runnable
{

    final Audio275847 activity;
    final AudioItem item;

    Audio275847FallbackInfoRunnable(Audio275847 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the item with no track info: only title and description are filled and every other
     * field is blank.
     */
    public final void run()
    {
        // removeDialog both dismisses dialog 3 and drops it, so the next showDialog(3) builds a
        // new one.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.prepareTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupAdapter();
        // Raised after the fields and adapter are set, immediately before dialog 2 is asked for.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
