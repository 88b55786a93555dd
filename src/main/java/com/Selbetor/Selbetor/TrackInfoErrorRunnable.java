package com.Selbetor.Selbetor;

import android.widget.Toast;

/**
 * Shows a notice when the track information cannot be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
  final Audio248481 activity;

  TrackInfoErrorRunnable(Audio248481 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Only dialog 3 is removed and a long toast is shown. No track info fields change.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
