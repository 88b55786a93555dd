/*
 * Tied to one item: successful metadata goes to showTrackInfo with that item, and failures only
 * possibly record text.
 */
package com.Selbetor.Selbetor;

// callback for metadata fetch results
final class Audio248466_TrackInfoFetchListener implements MetadataFetcher.FetchListener {
  final Audio248466 outer;
  final AudioItem item;

  Audio248466_TrackInfoFetchListener(Audio248466 activity, AudioItem audioItem) {
  	outer = activity;
  	item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onFailure(String html, int errorCode) {
    // Only codes -3 and -1 keep the returned html in the activity's lastBadHtml. Other codes are ignored.
    switch (errorCode) {
      case -3:
      case -1:
        // Each qualifying failure overwrites the earlier text, and nothing is shown to the user.
        outer.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
