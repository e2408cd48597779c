/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46333$19 implements Runnable {

    final Audio46333 audio;

    Audio46333$19(Audio46333 audio46333) {
        this.audio = audio46333;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
