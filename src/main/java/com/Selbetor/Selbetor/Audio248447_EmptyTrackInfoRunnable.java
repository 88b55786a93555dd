/*
 * Holds an Audio248447 and one item. run ends the pending lookup by clearing trackInfoTask and
 * pendingTrackItem, the same result as Audio248447_TrackInfoLoadCallback with a null result.
 */
package com.Selbetor.Selbetor;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio248447_EmptyTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 so the new item is not shown at an earlier position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // showDialog(2) comes last, after every field it may read has been written.
        audio.showDialog(2);
    }

    final Audio248447 audio;

    final AudioItem item;

    Audio248447_EmptyTrackInfoRunnable(Audio248447 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
