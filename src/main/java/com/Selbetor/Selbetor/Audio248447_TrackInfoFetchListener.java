package com.Selbetor.Selbetor;

/**
 * Forwards fetched metadata for the bound item to the activity. On failure, the text is kept only
 * for codes -3 and -1.
 */
final class Audio248447_TrackInfoFetchListener implements MetadataFetcher.FetchListener
{
    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        switch (i)
        {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    final Audio248447 audio;

    final AudioItem item;

    Audio248447_TrackInfoFetchListener(Audio248447 audio248447, AudioItem audioitem)
    {
        audio = audio248447;
        item = audioitem;
    }
}
