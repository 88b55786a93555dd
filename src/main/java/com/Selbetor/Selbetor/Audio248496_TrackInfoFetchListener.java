/*
 * Passes a fetched metadata result for one AudioItem to the activity, which shows it; a failure
 * with code -3 or -1 stores the returned html in the activity's lastBadHtml field.
 */
package com.Selbetor.Selbetor;

/**
 * Only error codes -3 and -1 are recorded. On success the item is passed along with its result.
 */
final class Audio248496_TrackInfoFetchListener implements MetadataFetcher.FetchListener {
	
	Audio248496_TrackInfoFetchListener(Audio248496 activity, AudioItem item) {
        this.item = item;
        this.activity = activity;
	}
	
	private final Audio248496 activity;
	private final AudioItem item;

	@Override
	public final void onMetadata(StreamMetadata result) {
        activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFailure(String html, int code) {
		switch (code) {
		// Case -3 has no body, so it falls through to the -1 branch.
		case -3:
		// The message is kept as lastBadHtml; every other code is dropped.
		case -1:
            activity.lastBadHtml = html;
			break;
		default:
			// other errors are ignored
			break;
		}
	}
}
