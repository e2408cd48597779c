/*
 * Reports a failed track info lookup on the Audio46337 screen: removes the track info progress
 * dialog, then shows a long toast with the error text.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio46337$19 implements Runnable {

    final Audio46337 audio;

    Audio46337$19(Audio46337 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio46337.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
