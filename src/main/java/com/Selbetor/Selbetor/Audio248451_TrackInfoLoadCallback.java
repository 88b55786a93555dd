/*
 * Created by Audio248451.tagCallback for a single item. When the tag lookup ends, it clears the
 * pending task and item, writes every dialog field and opens dialog 2.
 */
package com.Selbetor.Selbetor;

final class Audio248451_TrackInfoLoadCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio248451 owner;

    Audio248451_TrackInfoLoadCallback (Audio248451 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. Without info, artist, album and year are
        // blanked, leaving only the item's title and description.
        owner.removeDialog (3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            // A non-null info is copied without checks, so its null fields stay null.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blank whatever the tags contain, and the description always comes from the
        // item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog (2);
    }
}
