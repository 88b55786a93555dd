/*
 * Reports a failed track-info request. It leaves metadataLoader, trackInfoItem and all dialog
 * fields untouched.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248464_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio248464 activity;

	Audio248464_TrackInfoErrorRunnable(Audio248464 audio)
	{
		this.activity = audio;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
