package fr.norvivan.andalous;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio46355$19 implements java.lang.Runnable {
	Audio46355$19(Audio46355 parent) {
		audio = parent;
	}

	final Audio46355 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
