/*
 * A single-method listener for one TrackInfo, so a lambda can implement it.
 */
package com.Selbetor.Selbetor;

/** Gets the tags of a track, or null when it has none or cannot be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
