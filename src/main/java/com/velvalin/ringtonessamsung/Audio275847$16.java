package com.velvalin.ringtonessamsung;

/**
 * Forwards the track info for the captured item to the outer instance. Messages with status -3 or
 * -1 are kept in lastBadHtml.
 */
final class Audio275847$16 implements RemoteTrackInfoLoader.TrackInfoCallback
{

    final Audio275847 this$0;
    final AudioItem val$a;

    Audio275847$16(Audio275847 audio275847, AudioItem audioitem)
    {
        this.this$0 = audio275847;
        val$a = audioitem;
    }

    public final void onTrackInfo(TrackInfo2 bs1)
    {
        this$0.showTrackInfo(val$a, bs1);
    }

    public final void onStatus(String s, int i)
    {
        switch(i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

}
