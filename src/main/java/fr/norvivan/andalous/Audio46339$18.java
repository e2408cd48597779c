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
        Audio46339.access$5300(audio);
        Audio46339.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio46339.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
