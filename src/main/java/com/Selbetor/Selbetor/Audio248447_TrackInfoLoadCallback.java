/*
 * Handles the end of a tag lookup for the bound item. The title and description always come from
 * the item and not from the tags, and shoutcast is blank however the lookup turned out.
 */
package com.Selbetor.Selbetor;

/**
 * Fills the track-info fields from the lookup result, then shows dialog 2 after removing dialog 3.
 */
final class Audio248447_TrackInfoLoadCallback implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, whatever the result.
        audio.removeDialog(3);
        // The fetch is over. A null result leaves artist, album and year empty.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            // Values from a non-null TrackInfo are copied as they are, so any field it leaves null
            // is passed on unchanged.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field must be set before the dialog is shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio248447 audio;

    final AudioItem item;

    Audio248447_TrackInfoLoadCallback(Audio248447 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
