/*
 * Holds an Audio248496 and one item. run closes dialog 3, ends the pending lookup by clearing
 * trackInfoTask and pendingTrackInfoItem, and opens dialog 2 with blank artist, album, year and
 * shoutcast.
 */
package com.Selbetor.Selbetor;

final class Audio248496_EmptyTrackInfoRunnable implements Runnable {
	final Audio248496 owner;
	final AudioItem item;
	
	Audio248496_EmptyTrackInfoRunnable(Audio248496 activity, 
			AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		// show only the item's own title and description
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset so the new item opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
