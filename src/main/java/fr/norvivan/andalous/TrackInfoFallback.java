/*
 * Shows the track-info dialog with only the item's title and description when no details are
 * available, after closing dialog 3 and stopping the lookup; artist, album, year and shoutcast
 * fields are blanked.
 */
package fr.norvivan.andalous;

final class TrackInfoFallback implements Runnable {
  final Audio46353 activity;
  final AudioItem item;
  
  TrackInfoFallback(final Audio46353 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoLookup();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
