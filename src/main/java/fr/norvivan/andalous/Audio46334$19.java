/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46334$19 implements Runnable {

	final Audio46334 audio;

	Audio46334$19(Audio46334 mainactivity)
	{
		audio = mainactivity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
