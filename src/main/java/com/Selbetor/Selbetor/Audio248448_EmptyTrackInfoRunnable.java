/*
 * Holds an Audio248448 and one item. run ends the pending lookup by clearing trackInfoTask and
 * gettingTrackInfoItem, matching Audio248448_TrackInfoLoadCallback when its result is null.
 */
package com.Selbetor.Selbetor;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio248448_EmptyTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the new item opens at the top instead of at an earlier
        // position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The dialog is opened only after all of its fields have been written.
        audio.showDialog(2);
    }

    final Audio248448 audio;

    final AudioItem item;

    Audio248448_EmptyTrackInfoRunnable(Audio248448 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
