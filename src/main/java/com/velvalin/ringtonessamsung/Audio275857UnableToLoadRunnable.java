/*
 * Ends a failed track info lookup on the Audio275857 screen: it closes dialog 3, then shows a long
 * toast saying the track info could not be got.
 */
package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275857UnableToLoadRunnable implements Runnable {
    final Audio275857 outer;

    Audio275857UnableToLoadRunnable(final Audio275857 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
