/*
 * Created by Audio248451.noItemRunnable. Unlike the other track-info callbacks, it keeps
 * trackInfoTask and pendingTrackItem and writes no dialog field.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248451_TrackInfoErrorRunnable implements Runnable {
    final Audio248451 owner;

    Audio248451_TrackInfoErrorRunnable (Audio248451 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure in a long toast.
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
