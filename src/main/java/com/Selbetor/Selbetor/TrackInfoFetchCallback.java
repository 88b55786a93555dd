/*
 * Fetch listener bound to one AudioItem: metadata is passed to the activity's showTrackInfoDialog,
 * the returned HTML is kept in lastBadHtml for status codes -3 and -1, and other failures do
 * nothing.
 */
package com.Selbetor.Selbetor;

final class TrackInfoFetchCallback implements MetadataFetcher.FetchListener {
  final Audio248478 activity;
  final AudioItem item;
  
  TrackInfoFetchCallback(Audio248478 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata trackInfo) {
    activity.showTrackInfoDialog(item, trackInfo);
  }
  
  @Override
  public final void onFailure(String html, int statusCode) {
    switch (statusCode) {
    case -3:
    case -1:
      activity.lastBadHtml = html;
      break;
    }
  }
}
