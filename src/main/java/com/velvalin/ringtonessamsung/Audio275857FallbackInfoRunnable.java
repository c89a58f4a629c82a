/*
 * Runnable that puts an Audio275857 activity into its track-info state from an AudioItem alone:
 * the item's title and description are used, the other track-info fields are emptied, and then the
 * list is refreshed and dialog 2 is shown.
 */
package com.velvalin.ringtonessamsung;

final class Audio275857FallbackInfoRunnable implements Runnable {
    final Audio275857 outer;
    final AudioItem item;

    Audio275857FallbackInfoRunnable(final Audio275857 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Fallback when there is no track info. Every field except title and description is blanked,
     * as in the null case of Audio275857TrackInfoListener.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = this.item.title;
        // These fields are cleared so that values left from an earlier item do not stay.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // This runs only after every field is assigned, so the refresh uses this item's full set.
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
