/*
 * Closes the parent's dialog 3 and shows dialog 2, filling the track fields only from the item's
 * title and description and clearing artist, album, year and shoutcast.
 */
package com.velvalin.ringtonessamsung;

final class Audio275853FallbackInfoRunnable
implements Runnable
{
	Audio275853FallbackInfoRunnable(Audio275853 parent, AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}
	
	public final void
	run()
	{
		parent.removeDialog(3);
		
		parent.stopRefreshAnimation();
		// The dialog is prepared here, before the fields below are set.
		parent.prepareTrackInfoDialog();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.refreshPlaylistView();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
	
	private final Audio275853 parent;
	private final AudioItem item;
}
