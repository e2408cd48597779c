/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, with only the item's title
 * and description and all other track-info fields empty. Unlike the info callback, it calls
 * prepareTrackInfoDialog before the fields are filled.
 */
package fr.norvivan.andalous;

final class Audio46354$18 implements Runnable {

    Audio46354$18(Audio46354 audio46354, AudioItem audioitem) {
        audio = audio46354;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio46354 audio;
    final AudioItem item;
}
