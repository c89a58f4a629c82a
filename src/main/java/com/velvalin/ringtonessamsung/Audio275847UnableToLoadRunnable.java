/*
 * Runnable that ends a track info request with no result: dialog 3 is removed and a long toast
 * with unable_to_get_track_info is shown instead of dialog 2.
 */
package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275847UnableToLoadRunnable implements Runnable
{

    final Audio275847 activity;

    Audio275847UnableToLoadRunnable(Audio275847 activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not left behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
