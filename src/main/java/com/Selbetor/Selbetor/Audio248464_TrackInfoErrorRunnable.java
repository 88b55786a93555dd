package com.Selbetor.Selbetor;

import android.widget.Toast;

final class Audio248464_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio248464 this$0;

	Audio248464_TrackInfoErrorRunnable(Audio248464 audio)
	{
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
