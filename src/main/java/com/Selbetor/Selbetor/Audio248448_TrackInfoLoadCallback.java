package com.Selbetor.Selbetor;

/**
 * Fills the track-info fields from the lookup result, then shows dialog 2 after removing dialog 3.
 */
final class Audio248448_TrackInfoLoadCallback implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // The fetch is over. A null result leaves artist, album and year empty.
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            Audio248448 audio248448 = audio;
            String s = trackinfo.artist;
            audio248448.trackInfoArtist = s;
            audio248448 = audio;
            s = trackinfo.album;
            audio248448.trackInfoAlbum = s;
            audio248448 = audio;
            s = trackinfo.year;
            audio248448.trackInfoYear = s;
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

    final Audio248448 audio;

    final AudioItem item;

    Audio248448_TrackInfoLoadCallback(Audio248448 audio248448, AudioItem audioitem)
    {
        audio = audio248448;
        item = audioitem;
    }
}
