/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46354$19 implements Runnable {

    Audio46354$19(Audio46354 audio46354) {
        audio = audio46354;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio46354 audio;
}
