/*
 * Created for one item of Audio248464. When run, it ends the pending lookup by clearing
 * metadataLoader and trackInfoItem and opens dialog 2 with only that item's data.
 */
package com.Selbetor.Selbetor;

final class Audio248464_EmptyTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio248464 activity;

	Audio248464_EmptyTrackInfoRunnable(Audio248464 audio, AudioItem audioItem)
	{
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// This matches Audio248464_TrackInfoLoadCallback.onTrackInfo with a null info: only title and description
		// come from the item.
		this.activity.removeDialog(3);
		this.activity.metadataLoader = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll offset returns to 0 so the dialog starts at the top for this item.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Opened only after every field has been written.
		this.activity.showDialog(2);
	}
}
