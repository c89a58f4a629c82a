/*
 * Receives a loaded TrackInfo for one item, closes the parent's dialog 3 and shows dialog 2 with
 * the results. Title and description always come from the item.
 */
package com.velvalin.ringtonessamsung;

final class Audio275853TrackInfoListener
implements TrackInfoListener
{
	Audio275853TrackInfoListener(Audio275853 parent, AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void
	onTrackInfoLoaded(TrackInfo trackInfo)
	{
		parent.removeDialog(3);
		
		parent.stopRefreshAnimation();
		parent.trackInfoTitle = item.title;
		// A null TrackInfo clears artist, album and year, so nothing from an earlier track is
		// shown.
		if (trackInfo != null)
		{
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		}
		else
		{
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		// The fields are set before showDialog, so that the dialog shows them.
		parent.refreshPlaylistView();
		parent.showingTrackInfo = true;
		parent.prepareTrackInfoDialog();
		parent.showDialog(2);
	}
	
	private final Audio275853 parent;
	private final AudioItem item;
}
