/*
 * Fills the activity's track-info fields once a lookup returns and shows dialog 2: it closes
 * dialog 3, stops the lookup, and takes title and description from the audio item and artist,
 * album and year from the result.
 */
package fr.norvivan.andalous;

final class TrackInfoCallback implements InfoCallback {
  final Audio46353 activity;
  final AudioItem item;
  
  TrackInfoCallback(final Audio46353 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
 
  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    this.activity.removeDialog(3);
    activity.cancelTrackInfoLookup();
    this.activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year blank.
    if (ti != null) {
      this.activity.trackInfoArtist = ti.artist;
      this.activity.trackInfoAlbum = ti.album;
      this.activity.trackInfoYear = ti.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
