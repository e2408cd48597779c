/*
 * Removes dialog 3, clears the stored state and shows dialog 2 with only the item's title and
 * description, emptying artist, album, year and shoutcast. Unlike Audio46339$17,
 * prepareTrackInfoDialog runs here before the fields are set.
 */
package fr.norvivan.andalous;

final class Audio46339$18 implements Runnable {

    final Audio46339 audio;
    final AudioItem item;


    Audio46339$18(Audio46339 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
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
}
