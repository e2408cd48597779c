/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio46335 owner;

	TrackInfoErrorRunnable(Audio46335 audio46335) {
		this.owner = audio46335;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
