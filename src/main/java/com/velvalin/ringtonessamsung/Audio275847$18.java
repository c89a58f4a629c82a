package com.velvalin.ringtonessamsung;

final class Audio275847$18 implements Runnable
{

    final Audio275847 this$0;
    final AudioItem val$a;

    Audio275847$18(Audio275847 audio275847, AudioItem audioitem)
    {
        this.this$0 = audio275847;
        val$a = audioitem;
    }

    /**
     * Shows the item with no track info: only title and description are filled and every other
     * field is blank.
     */
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.prepareTrackInfoView();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.setupAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
