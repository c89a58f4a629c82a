/*
 * Runnable that ends a track info request with nothing to show: dialog 3 is removed and a long
 * toast with unable_to_get_track_info appears instead.
 */
package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275850UnableToLoadRunnable
  implements Runnable
{
  final Audio275850 activity;

  Audio275850UnableToLoadRunnable(Audio275850 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
