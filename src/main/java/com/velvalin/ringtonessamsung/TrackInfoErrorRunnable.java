/*
 * Dismisses dialog 3 on the Audio275844 activity and shows a long toast saying that track info
 * could not be retrieved.
 */
package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audio275844 audio;

	TrackInfoErrorRunnable(Audio275844 audio)
    {
        this.audio = audio;
    }

	public final void run()
    {
        audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
