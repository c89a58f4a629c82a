/*
 * Runnable built with one activity and one AudioItem that ends a track info request from the item
 * alone: dialog 3 and the refresh action go, the info fields are set, bindAdapter runs and dialog
 * 2 is shown.
 */
package com.velvalin.ringtonessamsung;

final class Audio275850FallbackInfoRunnable
  implements Runnable
{
  final Audio275850 activity;
  final AudioItem item;

  Audio275850FallbackInfoRunnable(Audio275850 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null TrackInfo: dialog 2 shows only title and description, with the other
    // fields blank.
    activity.removeDialog(3);
    activity.hideRefreshAction();
    // Called before the fields are written, so the fields set below are what dialog 2 gets.
    activity.prepareTrackInfoView();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindAdapter();
    // Raised only after every field is set and bindAdapter has run, right before showDialog(2).
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
