/*
 * Holds only the activity, because the message does not depend on an item, and it leaves
 * trackInfoTask, pendingTrackItem and every dialog field as they were.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Audio248447_TrackInfoErrorRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio248447 audio;

    Audio248447_TrackInfoErrorRunnable(Audio248447 activity)
    {
        audio = activity;
    }
}
