package com.Selbetor.Selbetor;

/**
 * Only error codes -3 and -1 are recorded. On success the item is passed along with its result.
 */
final class Audio248496_TrackInfoFetchListener implements MetadataFetcher.FetchListener {
	
	Audio248496_TrackInfoFetchListener(Audio248496 RadiotunesStationListActivity, AudioItem item) {
		super();
        this.item = item;
        this.RadiotunesStationListActivity = RadiotunesStationListActivity;
	}
	
	private final Audio248496 RadiotunesStationListActivity;
	private final AudioItem item;

	@Override
	public final void onMetadata(StreamMetadata result) {
        RadiotunesStationListActivity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFailure(String errMsg, int badHtmlError) {
		switch (badHtmlError) {
		case -3:
		// The message is kept as lastBadHtml; every other code is dropped.
		case -1:
            RadiotunesStationListActivity.lastBadHtml = errMsg;
			break;
		default:
			// other errors are ignored
			break;
		}
	}
}
