/*
 * Handles the tag lookup result for one item. It clears trackInfoTask and gettingTrackInfo, writes
 * the dialog fields from the item and the tags, and opens dialog 2.
 */
package com.Selbetor.Selbetor;

final class Audio248480_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio248480 owner;
    final AudioItem item;

    Audio248480_TrackInfoLoadCallback(Audio248480 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, whatever the result.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, the fields are blanked so values from an earlier track are not
            // shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank here, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag and showDialog(2) come after every field has been written.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
