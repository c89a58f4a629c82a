/*
 * Loads a finished track info lookup for one AudioItem into the Audio275857 screen's shared
 * fields, then refreshes the list, marks the screen as showing track info, prepares the view and
 * opens dialog 2. The fields live on the screen, so the last lookup to finish decides what dialog
 * 2 shows.
 */
package com.velvalin.ringtonessamsung;

final class Audio275857TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio275857 outer;

    Audio275857TrackInfoListener(final Audio275857 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Title and description always come from the item, not from trackInfo. A null trackInfo blanks
     * artist, album and year.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // The failure path in Audio275857UnableToLoadRunnable closes dialog 3 as well, so either
        // outcome dismisses it.
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = this.item.title;
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        // Every track info field is assigned before this call, so none keeps a value from an
        // earlier track.
        outer.showDialog(2);
    }
}
