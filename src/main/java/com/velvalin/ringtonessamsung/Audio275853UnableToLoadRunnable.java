/*
 * Closes the parent's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.velvalin.ringtonessamsung;

import android.widget.Toast;

final class Audio275853UnableToLoadRunnable
implements Runnable
{
	Audio275853UnableToLoadRunnable(Audio275853 parent)
	{
		this.parent = parent;
	}
	
	public final void
	run()
	{
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio275853 parent;
}
