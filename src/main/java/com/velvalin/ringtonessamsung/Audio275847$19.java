package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275847$19 implements Runnable
{

    final Audio275847 this$0;

    Audio275847$19(Audio275847 audio275847)
    {
        this.this$0 = audio275847;
    }

    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first so the toast is not left behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
