package com.Selbetor.Selbetor;

final class Audio248482_EmptyTrackInfoRunnable implements Runnable {

	final Audio248482 this$0;
	final AudioItem val$item;

	Audio248482_EmptyTrackInfoRunnable( Audio248482 audio248482, AudioItem audioitem ) {
		this$0 = audio248482;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog( 3 );
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}

}
