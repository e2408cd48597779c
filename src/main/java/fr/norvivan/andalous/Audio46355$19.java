package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46355$19 implements java.lang.Runnable {
	Audio46355$19(Audio46355 parent) {
		this$0 = parent;
	}

	final Audio46355 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
