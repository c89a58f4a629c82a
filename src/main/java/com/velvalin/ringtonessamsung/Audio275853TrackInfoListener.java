package com.velvalin.ringtonessamsung;

final class Audio275853TrackInfoListener
implements TrackInfoListener
{
	Audio275853TrackInfoListener(Audio275853 parent, AudioItem setItem)
	{
		this.parent = parent;
		item = setItem;
	}
	
	@Override
	public final void
	onTrackInfoLoaded(TrackInfo trackInfo)
	{
		parent.removeDialog(3);
		
		parent.removeAllUnusedDialogs();
		parent.trackInfoTitle = item.title;
		// A null trackInfo leaves the artist, album and year blank instead of null. Title and
		// description always come from the item.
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
		// The adapter is built from the fields set above, so it must come after them and before
		// showDialog.
		parent.createTrackInfoAdapter();
		parent.showingTrackInfo = true;
		parent.prepareTrackInfoDialog();
		parent.showDialog(2);
	}
	
	private final Audio275853 parent;
	private final AudioItem item;
}
