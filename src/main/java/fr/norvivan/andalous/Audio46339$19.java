/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46339$19 implements Runnable {

    final Audio46339 audio;

    Audio46339$19(Audio46339 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
