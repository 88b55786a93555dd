/*
 * Holds only the activity. It leaves trackInfoTask, gettingTrackInfoItem and all dialog fields
 * untouched, so only dialog 3 and the toast change.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio248448_TrackInfoErrorRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio248448 audio;

    Audio248448_TrackInfoErrorRunnable(Audio248448 activity)
    {
        audio = activity;
    }
}
