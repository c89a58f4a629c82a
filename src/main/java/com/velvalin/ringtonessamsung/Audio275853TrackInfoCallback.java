package com.velvalin.ringtonessamsung;

final class Audio275853TrackInfoCallback
implements RemoteTrackInfoLoader.TrackInfoCallback
{
	Audio275853TrackInfoCallback(Audio275853 parent, AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void
	onTrackInfo(TrackInfo2 trackInfo)
	{
		parent.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void
	onStatus(String url, int status)
	{
		// Only -3 and -1 keep the url on the parent; every other code is dropped.
		switch (status)
		{
			case -3:
			case -1:
				parent.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
	
	private final Audio275853 parent;
	private final AudioItem item;
}
