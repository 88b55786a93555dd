package com.Selbetor.Selbetor;

/**
 * Forwards fetched metadata for the bound item to the activity. On failure, the text is kept only
 * for codes -3 and -1.
 */
final class Audio248448_TrackInfoFetchListener implements MetadataFetcher.FetchListener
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

    final Audio248448 audio;

    final AudioItem item;

    Audio248448_TrackInfoFetchListener(Audio248448 audio248448, AudioItem audioitem)
    {
        audio = audio248448;
        item = audioitem;
    }
}
