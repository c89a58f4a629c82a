/*
 * Runnable holding one activity and one AudioItem that removes dialog 3 and the refresh action,
 * resets the activity's info through clearTrackInfo, fills the fields from the item with the tags
 * blank, refreshes the list and shows dialog 2.
 */
package com.velvalin.ringtonessamsung;

/**
 * Shows the same dialog as a successful lookup, with only the item's title and description.
 */
final class Audio275855FallbackInfoRunnable
implements Runnable
{
Audio275855FallbackInfoRunnable(Audio275855 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
}

  final Audio275855 activity;
  final AudioItem item;

@Override
public final void run() {
	this.activity.removeDialog(3);
	this.activity.hideRefreshAction();
	// Cleared before the fields are set, so the values below are what remain.
	this.activity.clearTrackInfo();
	this.activity.trackInfoTitle = this.item.title;
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	this.activity.refreshList();
	// Raised only after refreshList, right before showDialog(2).
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
}
}
