/*
 * Takes the track info for one AudioItem, closes dialog 3, clears the activity's pending task and
 * item, copies the item and result into the activity's trackInfo fields, then shows dialog 2.
 */
package com.Selbetor.Selbetor;

final class Audio248496_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio248496 owner;
	final AudioItem item;
	
	Audio248496_TrackInfoLoadCallback(Audio248496 activity, 
				AudioItem item) {
	    this.owner = activity;
	    this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank; shoutcast is always blank.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to 0 so the info for a new track starts at the top instead of where the last one
		// was scrolled.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
