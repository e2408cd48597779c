/*
 * Shows dialog 2 for one item with only its title and description, leaving artist, album, year and
 * shoutcast empty, after removing dialog 3.
 */
package fr.norvivan.andalous;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio46358 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable( Audio46358 audio46358, AudioItem audioitem ) {
        activity = audio46358;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3 );
        activity.resetTrackInfoState();
        // Preparation runs before the fields are assigned here, the opposite order from
        // TrackInfoCallback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoSettings();
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
