/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package fr.norvivan.andalous;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  final Audio46353 activity;
  
  UnableToGetInfoRunnable(final Audio46353 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
