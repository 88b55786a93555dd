package com.Selbetor.Selbetor;

/**
 * Oyente para callback de búsqueda de información de pista.
 */
final class TrackInfoCallbackListener implements TrackInfoCallback {
  final Audio248481 activity;
  /** El elemento para el cual se mostrará la información. */
  final AudioItem item;

  TrackInfoCallbackListener(Audio248481 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    // The fields are reset before being filled, so applyTrackInfo() sees only the values set here.
    // A null trackInfo still shows dialog 2, with artist, album and year empty.
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      // Información vacía
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoUi();
    activity.showDialog(2);
  }
}
