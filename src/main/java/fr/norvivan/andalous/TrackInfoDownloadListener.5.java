/*
 * Passes stream metadata for one item to the activity's showTrackInfo, and keeps the error text
 * for error codes -3 and -1.
 */
package fr.norvivan.andalous;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio46358 activity;
    final AudioItem item;

    TrackInfoDownloadListener( Audio46358 audio46358, AudioItem audioitem ) {
        activity = audio46358;
        item = audioitem;
    }

    @Override
    public final void onMetadata( StreamMetadata metadata ) {
        activity.showTrackInfo( item, metadata );
    }

    @Override
    public final void onError( String s, int errorCode ) {
        // Any other code is ignored; only -3 and -1 store the text in lastBadHtml.
        switch ( errorCode ) {
            default:
                break;

            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }
}
