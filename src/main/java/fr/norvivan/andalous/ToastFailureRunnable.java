/*
 * A Runnable that removes dialog 3 from the owner and shows a long toast saying track info is
 * unavailable.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable 
{
	final Audio46340 owner;

	ToastFailureRunnable(final Audio46340 o) 
	{
		owner = o;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
