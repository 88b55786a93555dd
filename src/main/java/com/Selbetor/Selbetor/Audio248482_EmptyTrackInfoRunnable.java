/*
 * Holds an Audio248482 and one item. run ends the pending lookup by clearing trackInfoTask and
 * pendingTrackInfoItem, then opens dialog 2 with only the item's title and description.
 */
package com.Selbetor.Selbetor;

final class Audio248482_EmptyTrackInfoRunnable implements Runnable {

	final Audio248482 activity;
	final AudioItem item;

	Audio248482_EmptyTrackInfoRunnable( Audio248482 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset is reset so the new item opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}

}
