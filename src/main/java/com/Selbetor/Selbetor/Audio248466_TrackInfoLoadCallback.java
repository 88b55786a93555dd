/*
 * Created by Audio248466.tagCallback for one item. It ends the pending lookup by clearing
 * trackInfoTask and pendingTrackItem, then fills the dialog from the item and the tags.
 */
package com.Selbetor.Selbetor;

// track info callback
final class Audio248466_TrackInfoLoadCallback implements TrackInfoCallback {
  final Audio248466 outer;
  final AudioItem item;

  Audio248466_TrackInfoLoadCallback(Audio248466 activity, AudioItem audioItem) {
  	outer = activity;
  	item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown, and the fields are set before it. A null
    // trackInfo blanks artist, album and year.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      // A non-null trackInfo is copied without checks, so its null fields stay null.
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Shoutcast is blank whatever the tags hold, and the description always comes from the item.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
