/*
 * Tied to one item, so successful metadata always reaches showTrackInfo paired with the item the
 * request was made for.
 */
package com.Selbetor.Selbetor;

/**
 * Forwards fetched metadata for the bound item to the activity. On failure, the text is kept only
 * for codes -3 and -1.
 */
final class Audio248448_TrackInfoFetchListener implements MetadataFetcher.FetchListener
{
    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int code)
    {
        // Failure neither closes a dialog nor tells the user; at most it stores the text.
        switch (code)
        {
            case -3:
            case -1:
                // Each -3 or -1 failure overwrites the stored text, and other codes keep the
                // earlier value.
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    final Audio248448 audio;

    final AudioItem item;

    Audio248448_TrackInfoFetchListener(Audio248448 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
