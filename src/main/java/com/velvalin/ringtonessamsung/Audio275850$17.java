package com.velvalin.ringtonessamsung;

final class Audio275850$17
  implements TrackInfoListener
{
  final Audio275850 activity;
  final AudioItem item;

  Audio275850$17(Audio275850 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    Audio275850.access$5100(activity);
    activity.infoTitle = item.title;
    // Without info, artist, album and year are blank strings rather than null.
    if (info != null)
    {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoYear = info.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoPath = item.path;
    Audio275850.access$4900(activity);
    // Set only after every info field is filled, just before dialog 2 opens.
    activity.infoLoaded = true;
    Audio275850.access$5300(activity);
    activity.showDialog(2);
  }
}
