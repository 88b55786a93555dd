/*
 * Bound to one item, so metadata always reaches showTrackInfo paired with the item it was
 * requested for.
 */
package com.Selbetor.Selbetor;

/**
 * Passes track info fetched for the item on to the activity.
 */
final class Audio248482_TrackInfoFetchListener implements MetadataFetcher.FetchListener {

	final Audio248482 activity;
	final AudioItem item;

	Audio248482_TrackInfoFetchListener( Audio248482 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata( StreamMetadata metadata ) {
		activity.showTrackInfo( item, metadata );
	}

	@Override
	public final void onFailure( String html, int code ) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
		switch ( code ) {
			case -3: 
			case -1: 
				// Falling into default reaches only break, so nothing more happens after the text
				// is stored.
				activity.lastBadHtml = html;
			// fall through

			default: {
				break;
			}
		}
	}

}
