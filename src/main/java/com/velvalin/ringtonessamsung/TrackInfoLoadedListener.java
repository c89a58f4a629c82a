package com.velvalin.ringtonessamsung;

final class TrackInfoLoadedListener implements TrackInfoListener
{

    final Audio275844 audio;
    final AudioItem item;

	TrackInfoLoadedListener(Audio275844 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

	/**
	 * Dismisses dialog 3, fills the track fields and then shows dialog 2. The fields are set
	 * before showDialog(2) so that the dialog shows them.
	 */
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {

		audio.removeDialog(3);

		audio.hideRefreshAction();

		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than left over from the
		// previous track.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoView();

		audio.showDialog(2);

	}
}
