package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46333$19 implements Runnable {

    final /* synthetic */ Audio46333 this$0;

    Audio46333$19(Audio46333 audio46333) {
        this.this$0 = audio46333;
    }

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
