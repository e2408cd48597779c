/*
 * Listener for one item's metadata download: it passes each metadata result to the parent with
 * that item and keeps the returned HTML when the status is -3 or -1.
 */
package fr.norvivan.andalous;

final class Audio46355$16 implements MetadataDownloader.DownloadListener {
	Audio46355$16(Audio46355 parent, AudioItem item) {
		audio = parent;
		mItem = item;
	}

	final Audio46355 audio;
	final AudioItem mItem;

	@Override
	public final void onMetadata(StreamMetadata info) {
		Audio46355.access$3300(audio, mItem, info);
	}

	@Override
	public final void onResult(String html, int status) {
		if(status == -3 || status == -1)
		{
			audio.lastHtml = html;
			return;
		} else
		{
			return;
		}
	}
}
