/*
 * Created by Audio248451.noTagsRunnable for a single item. run ends the pending lookup by clearing
 * trackInfoTask and pendingTrackItem, then fills the dialog from the item alone.
 */
package com.Selbetor.Selbetor;

final class Audio248451_EmptyTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio248451 owner;

    Audio248451_EmptyTrackInfoRunnable (Audio248451 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the callback path, but with only the item's title and
        // description, every other field blank.
        owner.removeDialog (3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset so the new item's text is not shown at an old position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog (2);
    }
}
