/*
 * Handles the tag lookup result for one item. It closes dialog 3, clears metadataLoader and
 * trackInfoItem to end the pending lookup, writes the dialog fields and opens dialog 2.
 */
package com.Selbetor.Selbetor;

final class Audio248464_TrackInfoLoadCallback
	implements TrackInfoCallback
{
	final AudioItem item;
	final Audio248464 activity;

	Audio248464_TrackInfoLoadCallback(Audio248464 audio, AudioItem audioItem)
	{
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The dialog is closed first, whatever the result.
		this.activity.removeDialog(3);
		this.activity.metadataLoader = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null info clears artist, album and year, so they are never left from an earlier track.
		if (info != null)
		{
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path, and the description comes from the item and
		// never from the tags.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// All fields are filled before showDialog(2), so the dialog shows this item's values.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
