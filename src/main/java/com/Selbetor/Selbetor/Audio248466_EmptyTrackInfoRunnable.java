/*
 * Created by Audio248466.noTagsRunnable. It clears trackInfoTask and pendingTrackItem to end the
 * pending lookup, then writes blank artist, album, year and shoutcast before opening dialog 2.
 */
package com.Selbetor.Selbetor;

/**
 * Shows the track info dialog with only the item's own title and description.
 *
 */
final class Audio248466_EmptyTrackInfoRunnable implements Runnable {
  final Audio248466 outer;
  final AudioItem item;

  Audio248466_EmptyTrackInfoRunnable(Audio248466 activity, AudioItem audioItem) {
  	outer = activity;
  	item = audioItem;
  }

  @Override
  public final void run() {
    // Same result as a null trackInfo in the callback.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The scroll offset is reset so the new item opens at the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
