/*
 * Receives RemoteTrackInfoLoader results for one item. Track info goes straight to
 * audio.showTrackInfo. Status -3 or -1 stores the url in lastBadHtml, and any other status is
 * ignored.
 */
package com.velvalin.ringtonessamsung;

final class TrackResultListener implements RemoteTrackInfoLoader.TrackInfoCallback
{

    final Audio275844 audio;
    final AudioItem item;

	TrackResultListener(Audio275844 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    public final void onStatus(String url, int status)
    {

        switch(status)
        {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
    }

}
