/*
 * Shows dialog 2 using only the item's own title and description: removes dialog 3, blanks the
 * artist, album, year and shoutcast fields, refreshes the list and marks track info as showing.
 */
package com.velvalin.ringtonessamsung;

final class TrackInfoFallbackRunnable implements Runnable
{

    final Audio275844 audio;
    final AudioItem item;

	TrackInfoFallbackRunnable(Audio275844 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	public final void run()
	{

		audio.removeDialog(3);

		audio.hideRefreshAction();
		audio.prepareTrackInfoView();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
