/*
 * Listener for a local track's tag read that copies the captured item's title and description and
 * the read tags into the activity, then shows dialog 2 once dialog 3 and the refresh action are
 * gone.
 */
package com.velvalin.ringtonessamsung;

final class Audio275850TrackInfoListener
  implements TrackInfoListener
{
  final Audio275850 activity;
  final AudioItem item;

  Audio275850TrackInfoListener(Audio275850 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.hideRefreshAction();
    // The title always comes from the item, whatever the tags hold.
    activity.trackInfoTitle = item.title;
    // Without info, artist, album and year are blank strings rather than null.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // A local track has no shoutcast status, so this field is cleared every time.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindAdapter();
    // Set only after every info field is filled, just before dialog 2 opens.
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoView();
    activity.showDialog(2);
  }
}
