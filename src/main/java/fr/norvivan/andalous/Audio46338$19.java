/*
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be fetched.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46338$19 implements Runnable {
    final Audio46338 audio;

    Audio46338$19(Audio46338 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
