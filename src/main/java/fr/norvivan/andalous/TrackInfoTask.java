package fr.norvivan.andalous;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so a screen can hold and cancel whichever one runs.
 * Results reach the listener in onPostExecute, on the main thread, and never after cancel().
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
