package fr.norvivan.andalous;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info is unavailable.
 */
final class Audio46338$19 implements Runnable {
    final Audio46338 this$0;

    Audio46338$19(Audio46338 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
