package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275850$19
  implements Runnable
{
  final Audio275850 activity;

  Audio275850$19(Audio275850 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
