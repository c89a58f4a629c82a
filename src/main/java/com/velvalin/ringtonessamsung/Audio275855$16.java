package com.velvalin.ringtonessamsung;

/**
 * Forwards remote track info results to the activity.
 */
final class Audio275855$16
implements RemoteTrackInfoLoader.TrackInfoCallback
{
Audio275855$16(Audio275855 audio, AudioItem item) {
  this.activity = audio;
  this.val$item = item;
}

  final Audio275855 activity;
  final AudioItem val$item;

@Override
public final void onTrackInfo(TrackInfo2 trackInfo) {
	this.activity.showTrackInfo(this.val$item, trackInfo);
}

@Override
public final void onStatus(String text, int resId) {
	// Only codes -1 and -3 keep the error text. Other codes are ignored.
	switch (resId) {
	case -1:
	case -3:
		this.activity.lastErrorHtml = text;
	}
}
}
