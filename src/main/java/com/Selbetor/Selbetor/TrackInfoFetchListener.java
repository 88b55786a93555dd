package com.Selbetor.Selbetor;

/**
 * Procesar resultado(s) de seguimiento.
 */
final class TrackInfoFetchListener implements MetadataFetcher.FetchListener {
  final Audio248481 activity;
  /** El elemento para el cual se mostrará la información. */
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
      // Guardar el HTML recuperado en el campo de la clase
      activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
