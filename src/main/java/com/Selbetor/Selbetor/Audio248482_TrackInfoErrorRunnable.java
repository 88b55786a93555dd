package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248482_TrackInfoErrorRunnable implements Runnable {

	final Audio248482 this$0;

	Audio248482_TrackInfoErrorRunnable( Audio248482 audio248482 ) {
		this$0 = audio248482;
	}

	@Override
	public final void run() {
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}

}
