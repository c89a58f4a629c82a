/*
 * Callback for one remote track info request; it keeps the activity and the item it was built
 * with, so every result reaches showTrackInfo paired with that same item.
 */
package com.velvalin.ringtonessamsung;

/**
 * Forwards remote track info results to the activity.
 */
final class Audio275855TrackInfoCallback
implements RemoteTrackInfoLoader.TrackInfoCallback
{
Audio275855TrackInfoCallback(Audio275855 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
}

  final Audio275855 activity;
  final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo2 trackInfo) {
	this.activity.showTrackInfo(this.item, trackInfo);
}

@Override
public final void onStatus(String url, int status) {
	// Only codes -1 and -3 keep the url. Other codes are ignored.
	switch (status) {
	case -1:
	case -3:
		// The switch has no break and simply ends here; any earlier url is replaced.
		this.activity.lastBadHtml = url;
	}
}
}
