/*
 * Runnable that fills the Audio248478 activity's track-info fields from the AudioItem's title and
 * description alone, blanks artist, album, year and shoutcast, clears the pending request, and
 * swaps dialog 3 for dialog 2.
 */
package com.Selbetor.Selbetor;

final class ShowTrackInfoTask implements Runnable {
  final Audio248478 activity;
  final AudioItem item;
  
  ShowTrackInfoTask(Audio248478 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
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
