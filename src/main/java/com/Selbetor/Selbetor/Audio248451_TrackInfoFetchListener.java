/*
 * Created by Audio248451.streamListener for a single item. Successful metadata goes to
 * showTrackInfo with that item, and failures only record text.
 */
package com.Selbetor.Selbetor;

final class Audio248451_TrackInfoFetchListener implements MetadataFetcher.FetchListener {
    final AudioItem item;
    final Audio248451 owner;

    Audio248451_TrackInfoFetchListener (Audio248451 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata (StreamMetadata metadata) {
        owner.showTrackInfo (item, metadata);
    }

    @Override
    public final void onFailure (String message, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // The stored text is overwritten each time, so it holds only the latest -3 or -1
                // failure.
                owner.lastBadHtml = message;
                break;
            default:
                return;
        }
    }
}
