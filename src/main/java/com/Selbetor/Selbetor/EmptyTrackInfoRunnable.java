package com.Selbetor.Selbetor;

/**
 * Shows the track-info dialog with empty metadata.
 */
final class EmptyTrackInfoRunnable implements Runnable {
  final Audio248481 activity;
  /** The item whose information is shown. */
  final AudioItem item;

  EmptyTrackInfoRunnable(Audio248481 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // The result matches a null result in TrackInfoCallbackListener.
    activity.removeDialog(3);
    activity.metadataLoader = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
