package com.velvalin.ringtonessamsung;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a long toast instead of track info.
 */
final class Audio275855$19
  implements Runnable
{
  final Audio275855 activity;

  Audio275855$19(Audio275855 paramAudio275855)
  {
    this.activity = paramAudio275855;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
