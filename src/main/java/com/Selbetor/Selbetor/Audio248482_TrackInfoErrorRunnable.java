/*
 * Holds only the activity and leaves every track-info field untouched; it closes dialog 3 and
 * shows a long toast.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248482_TrackInfoErrorRunnable implements Runnable {

	final Audio248482 activity;

	Audio248482_TrackInfoErrorRunnable( Audio248482 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
