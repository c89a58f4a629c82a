package com.velvalin.ringtonessamsung;

final class Audio275850$16
  implements RemoteTrackInfoLoader.TrackInfoCallback
{
  final Audio275850 activity;
  final AudioItem item;

  Audio275850$16(Audio275850 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message on the activity. Other codes are ignored.
    switch (code)
    {
    case -3:
    case -1:
      activity.lastBadHtml = message;
      break;
    default:
      break;
    }
  }
}
