/*
 * Listener for a local track's tag read: the captured item gives the title and description, the
 * TrackInfo gives artist, album and year, and dialog 2 is shown after dialog 3 and the refresh
 * action are removed.
 */
package com.velvalin.ringtonessamsung;

final class Audio275855TrackInfoListener
implements TrackInfoListener
{
Audio275855TrackInfoListener(Audio275855 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
}

  final Audio275855 activity;
  final AudioItem item;

@Override
public final void onTrackInfoLoaded(TrackInfo track) {
	// Fields are filled before refreshList and showDialog(2), so the dialog shows this item's
	// data.
	this.activity.removeDialog(3);
	this.activity.hideRefreshAction();
	// The title always comes from the item, never from the tags.
	this.activity.trackInfoTitle = this.item.title;
	// Without track info, the fields become empty strings rather than null.
	if (track != null) {
		this.activity.trackInfoArtist = track.artist;
		this.activity.trackInfoAlbum = track.album;
		this.activity.trackInfoYear = track.year;
	} else {
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
	}
	// Always cleared, since this listener has no such value.
	this.activity.trackInfoShoutcast = "";
	// The description is the item's own text, never read from the tags.
	this.activity.trackInfoDescription = this.item.description;
	this.activity.refreshList();
	this.activity.showingTrackInfo = true;
	this.activity.clearTrackInfo();
	this.activity.showDialog(2);
}
}
