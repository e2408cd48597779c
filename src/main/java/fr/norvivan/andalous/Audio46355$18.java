package fr.norvivan.andalous;

final class Audio46355$18 implements java.lang.Runnable {
	Audio46355$18(Audio46355 parent,AudioItem item) {
		this$0 = parent;
		this.item = item;
	}

	final Audio46355 this$0;
	final AudioItem item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Unlike the InfoCallback path, access$5500 runs here before the fields are filled.
		Audio46355.access$5300(this$0);
		Audio46355.access$5500(this$0);
		// Only the item's own title and description are available.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio46355.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
