/*
 * Bound to one item. Metadata goes to Audio248464.showTrackInfo with that item, and failures at
 * most store the text in lastHtml.
 */
package com.Selbetor.Selbetor;

final class Audio248464_TrackInfoFetchListener implements MetadataFetcher.FetchListener
{
	final AudioItem item;
	final Audio248464 activity;

	Audio248464_TrackInfoFetchListener(Audio248464 audio, AudioItem audioItem)
	{
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onFailure(String html, int code)
	{
		// Only codes -1 and -3 keep the html in lastHtml. Every other code is ignored.
		switch (code) {
		// The switch only filters: default returns early, while -1 and -3 leave the switch
		// empty-handed and reach the assignment below.
		default:
			return;
		case -1:
		case -3:
		}
		this.activity.lastHtml = html;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}
}
