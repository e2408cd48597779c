/*
 * Forwards downloaded stream metadata to the activity for its item and, on failure, keeps the
 * returned HTML only for some response codes.
 */
package fr.norvivan.andalous;

final class TrackInfoDownloadListener implements MetadataDownloader.DownloadListener {
  final Audio46353 activity;
  final AudioItem item;
  
  TrackInfoDownloadListener(final Audio46353 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata md) {
    this.activity.showTrackInfo(this.item, md);
  }
  
  @Override
  public final void onError(String tmpHtml, int respCode) {
    switch (respCode) {
      // Only codes -3 and -1 store the HTML in lastHtml; every other code is ignored.
      case -3:
      case -1:
        this.activity.lastHtml = tmpHtml;
        return;
      default:
        return;
    }
  }
}
