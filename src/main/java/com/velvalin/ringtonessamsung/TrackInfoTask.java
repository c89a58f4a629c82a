package com.velvalin.ringtonessamsung;

import android.os.AsyncTask;

/**
 * The common base of the track-info loaders, so that a screen keeps the running one in a single
 * field and the progress dialog's cancel stops it. A cancelled loader reports nothing: AsyncTask
 * then calls onCancelled instead of onPostExecute, where the loaders call their listeners.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
