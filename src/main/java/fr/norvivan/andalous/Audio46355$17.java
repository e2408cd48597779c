package fr.norvivan.andalous;

/**
 * Callback that fills the parent's track-info fields from a TrackInfo, using empty strings when it
 * is null, then shows the track-info dialog.
 */
final class Audio46355$17 implements InfoCallback {
	Audio46355$17(Audio46355 parent, AudioItem item) {
		audio = parent;
		this.item = item;
	}

	final Audio46355 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio46355.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with only the item's title and description.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio46355.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio46355.access$5500(audio);
		audio.showDialog(2);
	}
}
