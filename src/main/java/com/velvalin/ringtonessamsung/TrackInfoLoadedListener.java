package com.velvalin.ringtonessamsung;

final class TrackInfoLoadedListener implements TrackInfoListener
{

    final Audio275844 audio;
    final AudioItem item;

	TrackInfoLoadedListener(Audio275844 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }

	/**
	 * Dismisses dialog 3, fills the track fields and then shows dialog 2. The fields are set
	 * before showDialog(2) so that the dialog shows them.
	 */
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {

		audio.removeDialog(3);

		audio.hideRefreshAction();

		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than left over from the
		// previous track.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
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
