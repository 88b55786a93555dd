package com.Selbetor.Selbetor;

final class Audio248480_TrackInfoFetchListener implements MetadataFetcher.FetchListener {
	final Audio248480 owner;
	final AudioItem item;

	Audio248480_TrackInfoFetchListener(Audio248480 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		owner.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onFailure(String s, int status) {
		// Codes -3 and -1 keep the text in lastHtml; every other code is ignored.
		switch (status) {
		case -3:
		case -1:
			owner.lastHtml = s;
			break;

		default:
			break;
		}
	}
}
