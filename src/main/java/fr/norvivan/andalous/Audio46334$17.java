package fr.norvivan.andalous;

final class Audio46334$17 implements InfoCallback {

	final Audio46334 this$0;
	final AudioItem val$item;

	Audio46334$17(Audio46334 mainactivity, AudioItem audioitem)
	{
		this$0 = mainactivity;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = val$item.title;

		// Title and description always come from the item. Shoutcast is always cleared.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		
		else	// no track info: clear the fields
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		this$0.refreshTrackInfoViews();
		// Set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
