/*
 * Fills the activity's track-info fields for one audio item when track information arrives, then
 * removes dialog 3 and shows dialog 2.
 */
package fr.norvivan.andalous;

final class TrackInfoCallback
        implements InfoCallback {

    final Audio46358 activity;
    final AudioItem item;

    TrackInfoCallback( Audio46358 audio46358, AudioItem audioitem ) {
        activity = audio46358;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        activity.removeDialog( 3 );
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if ( info != null ) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoSettings();
        activity.showingTrackInfo = true;
        // Preparation runs after the fields are filled here, whereas TrackInfoFallbackRunnable
        // prepares before filling them.
        activity.prepareTrackInfoDialog();
        activity.showDialog( 2 );
    }
}
