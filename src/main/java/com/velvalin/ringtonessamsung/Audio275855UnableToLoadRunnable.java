/*
 * Runnable holding only the activity, posted when track info cannot be got at all.
 */
package com.velvalin.ringtonessamsung;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a long toast instead of track info.
 */
final class Audio275855UnableToLoadRunnable
  implements Runnable
{
  final Audio275855 activity;

  Audio275855UnableToLoadRunnable(Audio275855 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Removed before the toast, so the progress dialog is gone when the message appears.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
