package com.velvalin.ringtonessamsung;

/**
 * Forwards remote track-info results for the item captured at construction to audio.
 */
final class TrackResultListener implements RemoteTrackInfoLoader.TrackInfoCallback
{

    final Audio275844 audio;
    final AudioItem item;

	TrackResultListener(Audio275844 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }

	public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    public final void onStatus(String s, int i)
    {

        switch(i)
        {
		// Only statuses -3 and -1 keep their message; every other status is ignored.
		case -3:
		case -1:
			audio.lastStatusHtml = s;
			break;
		default:
			break;
		}
    }

}
