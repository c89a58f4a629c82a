package com.velvalin.ringtonessamsung;

final class Audio275847$17 implements TrackInfoListener
{

    final Audio275847 this$0;
    final AudioItem val$a;

    Audio275847$17(Audio275847 audio275847, AudioItem audioitem)
    {
        this.this$0 = audio275847;
        val$a = audioitem;
    }

    /**
     * Dismisses dialog 3, fills the track fields and shows dialog 2 last. With no track info,
     * artist, album and year are blanked. showingTrackInfo is set before prepareTrackInfoView runs.
     */
    public final void onTrackInfoLoaded(TrackInfo bs1)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$a.title;
        if(bs1 != null)
        {
            this$0.trackInfoArtist = bs1.artist;
            this$0.trackInfoAlbum = bs1.album;
            this$0.trackInfoYear = bs1.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
		this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.setupAdapter();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoView();
        this$0.showDialog(2);
    }
}
