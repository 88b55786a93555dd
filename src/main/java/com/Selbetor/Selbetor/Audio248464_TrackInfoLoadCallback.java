package com.Selbetor.Selbetor;

final class Audio248464_TrackInfoLoadCallback
	implements TrackInfoCallback
{
	final AudioItem item;
	final Audio248464 this$0;

	Audio248464_TrackInfoLoadCallback(Audio248464 audio, AudioItem audioItem)
	{
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		this.this$0.metadataLoader = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		// A null info clears artist, album and year, so they are never left from an earlier track.
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		// All fields are filled before showDialog(2), so the dialog shows this item's values.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
