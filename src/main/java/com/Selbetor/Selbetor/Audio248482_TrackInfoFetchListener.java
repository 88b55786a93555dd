package com.Selbetor.Selbetor;

/**
 * Passes track info fetched for val$item on to the activity.
 */
final class Audio248482_TrackInfoFetchListener implements MetadataFetcher.FetchListener {

	final Audio248482 this$0;
	final AudioItem val$item;

	Audio248482_TrackInfoFetchListener( Audio248482 audio248482, AudioItem audioitem) {
		this$0 = audio248482;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata( StreamMetadata trackinfo ) {
		this$0.showTrackInfo( val$item, trackinfo );
	}

	@Override
	public final void onFailure( String lasthtml, int errorresid ) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
		switch ( errorresid ) {
			case -3: 
			case -1: 
				this$0.lastBadHtml = lasthtml;
			// fall through

			default: {
				break;
			}
		}
	}

}
