package fr.norvivan.andalous;

/**
 * Both callbacks act on the Audio46334 and the item captured at construction.
 */
final class Audio46334$16 implements MetadataDownloader.DownloadListener {

	final Audio46334 this$0;
	final AudioItem val$item;
	
	Audio46334$16(Audio46334 audio46334, AudioItem audioitem)
	{
		this$0 = audio46334;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata urlInfo)
	{
		this$0.showTrackInfo(val$item, urlInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only these error codes keep the received text
		switch(code) {
		case -3:
		case -1:
	    	this$0.lastHtml = html;
	    	break;
		}
	}
}
