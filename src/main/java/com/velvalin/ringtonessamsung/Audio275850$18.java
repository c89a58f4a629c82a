package com.velvalin.ringtonessamsung;

final class Audio275850$18
  implements Runnable
{
  final Audio275850 activity;
  final AudioItem item;

  Audio275850$18(Audio275850 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null TrackInfo: dialog 2 shows only title and path, with the other fields
    // blank.
    activity.removeDialog(3);
    Audio275850.access$5100(activity);
    Audio275850.access$5300(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoPath = item.path;
    Audio275850.access$4900(activity);
    activity.infoLoaded = true;
    activity.showDialog(2);
  }
}
