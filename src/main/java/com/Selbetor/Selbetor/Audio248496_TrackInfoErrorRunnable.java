/*
 * Posted when track info cannot be fetched: closes dialog 3 of the owning activity and shows a
 * long toast saying so.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248496_TrackInfoErrorRunnable implements Runnable {
    final Audio248496 owner;

    Audio248496_TrackInfoErrorRunnable(Audio248496 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
            // Dialog 3 is removed first so it does not stay up behind the long toast.
            owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
    }
}
