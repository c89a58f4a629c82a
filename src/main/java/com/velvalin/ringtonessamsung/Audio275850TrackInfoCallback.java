/*
 * Callback for one remote track info request: the result is passed together with the captured item
 * to the activity's showTrackInfo, and a status report may record the url on the activity.
 */
package com.velvalin.ringtonessamsung;

final class Audio275850TrackInfoCallback
  implements RemoteTrackInfoLoader.TrackInfoCallback
{
  final Audio275850 activity;
  final AudioItem item;

  Audio275850TrackInfoCallback(Audio275850 activity, AudioItem item)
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
  public final void onStatus(String url, int status)
  {
    // Only codes -3 and -1 store the message on the activity. Other codes are ignored.
    switch (status)
    {
    case -3:
    case -1:
      // Replaces any earlier url, so only the latest failing one is kept.
      activity.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
