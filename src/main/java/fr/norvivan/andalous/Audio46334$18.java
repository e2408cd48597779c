package fr.norvivan.andalous;

final class Audio46334$18 implements Runnable {

	final Audio46334 this$0;
	final AudioItem val$item;

	Audio46334$18(Audio46334 mainactivity, AudioItem audioitem)
	{
		this$0 = mainactivity;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. The other fields are emptied
		// so values from an earlier item are not left in place.
		this$0.removeDialog(3);
		
		this$0.clearTrackInfoState();
		this$0.prepareTrackInfoDialog();
		
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		
		
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
