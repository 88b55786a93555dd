/*
 * Bound to one activity and one item, so received metadata is always shown against the item the
 * lookup was started for.
 */
package com.Selbetor.Selbetor;

/**
 * Forwards fetched metadata for the bound item to the activity. On failure, the text is kept only
 * for codes -3 and -1.
 */
final class Audio248447_TrackInfoFetchListener implements MetadataFetcher.FetchListener
{
    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int code)
    {
        // onFailure removes no dialog and shows nothing; all it does is record text.
        switch (code)
        {
            case -3:
            case -1:
                // Any other code leaves lastBadHtml unchanged, so the value it holds may come from
                // an earlier failure.
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    final Audio248447 audio;

    final AudioItem item;

    Audio248447_TrackInfoFetchListener(Audio248447 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
