package fr.norvivan.andalous;

import android.widget.Toast;

final class Audio46334$19 implements Runnable {

	final Audio46334 this$0;

	Audio46334$19(Audio46334 mainactivity)
	{
		this$0 = mainactivity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
