package fr.norvivan.andalous;

/**
 * Fallback that shows the track-info dialog with only the item's title and description, clearing
 * artist, album, year and the other fields.
 */
final class Audio46355$18 implements java.lang.Runnable {
	Audio46355$18(Audio46355 parent,AudioItem item) {
		audio = parent;
		this.item = item;
	}

	final Audio46355 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio46355.access$5300(audio);
		Audio46355.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio46355.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
