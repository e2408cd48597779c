/*
 * Listener that passes downloaded stream metadata to Audio46334.showTrackInfo for its item. On
 * error codes -1 and -3 it stores the received text in lastHtml.
 */
package fr.norvivan.andalous;

final class Audio46334$16 implements MetadataDownloader.DownloadListener {

	final Audio46334 audio;
	final AudioItem item;
	
	Audio46334$16(Audio46334 audio46334, AudioItem audioitem)
	{
		audio = audio46334;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata urlInfo)
	{
		audio.showTrackInfo(item, urlInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only these error codes keep the received text
		switch(code) {
		case -3:
		case -1:
	    	audio.lastHtml = html;
	    	break;
		}
	}
}
