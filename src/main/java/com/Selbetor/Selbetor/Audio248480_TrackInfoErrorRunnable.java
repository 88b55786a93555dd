/*
 * Holds only the activity. It changes no pending-lookup or dialog field; it closes dialog 3 and
 * shows a long toast.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248480_TrackInfoErrorRunnable implements Runnable {
    final Audio248480 owner;

    Audio248480_TrackInfoErrorRunnable(Audio248480 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
