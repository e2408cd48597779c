package fr.norvivan.andalous;

import android.widget.Toast;

/**
 * reports that the track info could not be retrieved
 * 
 *
 */
final class ErrorToastRunnable implements Runnable {
	
	/**
	 * activity that shows the toast
	 * @object main
	 */
	private final Audio46356 main;
	
	/**
	 * builds a callback that shows an error toast
	 * @param main
	 */
	ErrorToastRunnable(Audio46356 main) {
		// main serves as the toast's Context. Toast.show needs a thread with a Looper, so run must
		// be called on the UI thread.
		this.main = main;
	}
	
	/**
	 * dismisses the current dialog and shows the error toast
	 */
	@Override
	public final void run() {
		//dismiss dialog
		main.removeDialog(3);
		
		//show error toast
		Toast.makeText(main, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
// end ErrorToastRunnable.java
