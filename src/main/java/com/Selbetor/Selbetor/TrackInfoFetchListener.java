package com.Selbetor.Selbetor;

/**
 * Handles the result of a track-info fetch.
 */
final class TrackInfoFetchListener implements MetadataFetcher.FetchListener {
  final Audio248481 activity;
  /** The item whose information is shown. */
  final AudioItem item;

  TrackInfoFetchListener(Audio248481 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onFailure(String html, int resultCode) {
    // Only result codes -3 and -1 store the HTML. Any other code leaves the previous lastBadHtml in
    // place.
    switch (resultCode) {
    case -3:
    case -1:
      // Keep the fetched HTML in the activity's field
      activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
