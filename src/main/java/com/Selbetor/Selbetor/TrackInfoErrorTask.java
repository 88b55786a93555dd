/*
 * Runnable that removes dialog 3 on the Audio248478 activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio248478 activity;
  
  TrackInfoErrorTask(Audio248478 audio) {
    activity = audio;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
        activity,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG
        ).show();
  }
}
