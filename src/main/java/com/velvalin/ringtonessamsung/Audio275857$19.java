package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275857$19 implements Runnable {
    final Audio275857 outer;

    Audio275857$19(final Audio275857 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
