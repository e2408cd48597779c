package fr.norvivan.andalous;

final class Audio46355$17 implements InfoCallback {
	Audio46355$17(Audio46355 parent, AudioItem item) {
		this$0 = parent;
		this.item = item;
	}

	final Audio46355 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the collected fields.
		this$0.removeDialog(3);
		Audio46355.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// Without track info the fields are set to empty strings, so no stale values from a
		// previous item remain.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio46355.access$5100(this$0);
		// Set before showDialog(2), which comes last.
		this$0.showingTrackInfo = true;
		Audio46355.access$5500(this$0);
		this$0.showDialog(2);
	}
}
