/*
 * Removes dialog 3 from the activity and shows a toast saying the track info could not be
 * obtained.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final Audio46358 activity;

    TrackInfoErrorRunnable( Audio46358 audio46358 ) {
        activity = audio46358;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3 );
        Toast.makeText( activity, R.string.unable_to_get_track_info, 1 ).show();
    }
}
