/*
 * Bound to one item. Metadata goes to showTrackInfo with that item, and failures at most store the
 * text in lastHtml.
 */
package com.Selbetor.Selbetor;

final class Audio248480_TrackInfoFetchListener implements MetadataFetcher.FetchListener {
	final Audio248480 owner;
	final AudioItem item;

	Audio248480_TrackInfoFetchListener(Audio248480 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String html, int status) {
		// Codes -3 and -1 keep the text in lastHtml; every other code is ignored.
		switch (status) {
		case -3:
		case -1:
			// The text is overwritten each time, so only the latest -3 or -1 failure is kept.
			owner.lastHtml = html;
			break;

		default:
			break;
		}
	}
}
