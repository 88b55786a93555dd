/*
 * Holds an Audio248480 and one item. run ends the pending lookup by clearing trackInfoTask and
 * gettingTrackInfo, then opens dialog 2 showing only the item's title and description.
 */
package com.Selbetor.Selbetor;

final class Audio248480_EmptyTrackInfoRunnable implements Runnable {
    final Audio248480 owner;
    final AudioItem item;

    Audio248480_EmptyTrackInfoRunnable(Audio248480 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset returns to 0 so an earlier position is not kept.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
