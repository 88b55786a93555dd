/*
 * Handles the tag lookup result for one item. It ends the pending lookup by clearing trackInfoTask
 * and pendingTrackInfoItem, fills the dialog fields and opens dialog 2.
 */
package com.Selbetor.Selbetor;

final class Audio248482_TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio248482 activity;
	final AudioItem item;

	Audio248482_TrackInfoLoadCallback( Audio248482 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		activity.removeDialog( 3 );
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; a non-null one is copied as is, null fields
		// included.
		if ( trackInfo != null ) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}

}
