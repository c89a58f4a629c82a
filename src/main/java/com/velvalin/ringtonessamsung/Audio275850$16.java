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
    Audio275850.access$3100(activity, item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message on the activity. Other codes are ignored.
    switch (code)
    {
    case -3:
    case -1:
      activity.errorMessage = message;
      break;
    default:
      break;
    }
  }
}
