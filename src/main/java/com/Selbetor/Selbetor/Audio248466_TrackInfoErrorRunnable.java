/*
 * Created by Audio248466.noItemRunnable. It clears neither trackInfoTask nor pendingTrackItem and
 * writes no dialog field, so that state stays as it was.
 */
package com.Selbetor.Selbetor;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info is unavailable.
 *
 */
final class Audio248466_TrackInfoErrorRunnable implements Runnable {
  final Audio248466 outer;

  Audio248466_TrackInfoErrorRunnable(Audio248466 activity) {
  	outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // A long toast, because the dialog is gone and this is the only feedback.
    Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
  }
}
