package com.Selbetor.Selbetor;

// Referenced classes of package com.Selbetor.Selbetor:
//            Audio248482, TrackInfo, AudioItem

final class Audio248482_TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio248482 this$0;
	final AudioItem val$item;

	Audio248482_TrackInfoLoadCallback( Audio248482 audio248482, AudioItem audioitem ) {
		this$0 = audio248482;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo shoutcastinfo ) {
		this$0.removeDialog( 3 );
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		if ( shoutcastinfo != null ) {
			this$0.trackInfoArtist = shoutcastinfo.artist;
			this$0.trackInfoAlbum = shoutcastinfo.album;
			this$0.trackInfoYear = shoutcastinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}

}
