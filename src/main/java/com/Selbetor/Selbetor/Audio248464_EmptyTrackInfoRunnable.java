package com.Selbetor.Selbetor;

final class Audio248464_EmptyTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio248464 this$0;

	Audio248464_EmptyTrackInfoRunnable(Audio248464 audio, AudioItem audioItem)
	{
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// This matches Audio248464_TrackInfoLoadCallback.onTrackInfo with a null info: only title and description
		// come from the item.
		this.this$0.removeDialog(3);
		this.this$0.metadataLoader = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
