package com.Selbetor.Selbetor;

/**
 * Listener for the result of a track-info lookup.
 */
final class TrackInfoCallbackListener implements TrackInfoCallback {
  final Audio248481 activity;
  /** The item whose information is shown. */
  final AudioItem item;

  TrackInfoCallbackListener(Audio248481 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    // The pending fetch is cleared before the fields are filled. A null trackInfo still shows
    // dialog 2, with artist, album and year empty.
    activity.metadataLoader = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      // No information
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
